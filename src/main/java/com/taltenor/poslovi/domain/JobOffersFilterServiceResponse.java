/*
 * Wraps the filter values that arrive under the JSON key jobs_filter and exposes them through a
 * plain getter and setter.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;
import com.taltenor.poslovi.services.filters.JobOffersFilterValues;

import java.io.Serializable;

public class JobOffersFilterServiceResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("jobs_filter")
	private JobOffersFilterValues jobOffersFilter;

	public JobOffersFilterValues getJobOffersFilter() {
		return jobOffersFilter;
	}

	public void setJobOffersFilter(JobOffersFilterValues jobOffersFilterValues) {
		this.jobOffersFilter = jobOffersFilterValues;
	}
}
