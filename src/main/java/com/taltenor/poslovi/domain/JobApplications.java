/*
 * Holds a list of job applications from a Gson result under "applications" and a count under
 * "total_number". The two fields are set separately, so the count is not derived from the list
 * size.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class JobApplications implements Serializable {

	private static final long serialVersionUID = 1L;

    @SerializedName("applications")
	private ArrayList<JobApplication> jobApplications;
	
    @SerializedName("total_number")
	private Integer foundRows;

	public ArrayList<JobApplication> getJobApplications() {
		return jobApplications;
	}

	public void setJobApplications(ArrayList<JobApplication> jobApplications) {
		this.jobApplications = jobApplications;
	}

	public Integer getFoundRows() {
		return foundRows;
	}

	public void setFoundRows(Integer foundRows) {
		this.foundRows = foundRows;
	}
}
