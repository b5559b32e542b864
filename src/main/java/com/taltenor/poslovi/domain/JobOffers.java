/*
 * Holds one page of job offers parsed from JSON, together with the total found-row count and a
 * status code. The type field carries no JSON annotation and is set locally.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class JobOffers implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("job_offers")
	private ArrayList<JobOffer> jobOffers;
	@Expose
	@SerializedName("found_rows")
	private Integer foundRows;
	@Expose
	@SerializedName("status")
	private Integer status;

	private Integer type;

	/**
	 * Named integer codes 1 to 4, one for each constant.
	 */
	public class ResultStatus {
		public static final int TODAY = 1;
		public static final int TWO_DAYS_AGO = 2;
		public static final int THREE_DAYS_AGO = 3;
		public static final int SEVEN_DAYS_AGO = 4;
	}

	public JobOffers() {
		super();
	}

	public ArrayList<JobOffer> getJobOffers() {
		return jobOffers;
	}

	public void setJobOffers(ArrayList<JobOffer> joboffer) {
		this.jobOffers = joboffer;
	}

	public Integer getFoundRows() {
		return foundRows;
	}

	public void setFoundRows(Integer foundRows) {
		this.foundRows = foundRows;
	}

	/**
	 * Throws IllegalStateException when the count is null or already 0 or below, so the count
	 * never goes negative; a count of 1 becomes 0.
	 */
	public void decrementFoundRows() {

		if (foundRows == null) {
			throw new IllegalStateException("foundRows is null!");
		}

		if (foundRows <= 0) {
			throw new IllegalStateException("foundRows is equal or less than 0!");
		}

		this.foundRows = foundRows - 1;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}
}
