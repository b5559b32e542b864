/*
 * Carries one job application as read by Gson, with server keys mapped through SerializedName,
 * including attached Documents and questions. The status is kept as a raw Integer, and the nested
 * Status enum maps that number to a string resource and a color resource through getStatus. Codes
 * 0 to 4 and 100 are defined, and getStatus throws for any other code.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;
import com.taltenor.poslovi.R;

import java.io.Serializable;
import java.util.ArrayList;

public class JobApplication implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@SerializedName("application_id")
	private Integer id;
	@SerializedName("table_id")
	private Integer tableId;
	private String notes;
	private String company;
	@SerializedName("job_title")
	private String jobTitle;
	@SerializedName("application_date")
	private Long applicationDate;
	@SerializedName("employer_requested")
	private Boolean employerRequested;
	private ArrayList<Question> questions;
	@SerializedName("job_id")
	private Integer JobOfferId;
	private String location;
	private Documents documents;
	/**
	 * A null status would throw NullPointerException when unboxed to call Status.getStatus(int).
	 */
	private Integer status;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getTableId() {
		return tableId;
	}

	public void setTableId(Integer tableId) {
		this.tableId = tableId;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public Long getApplicationDate() {
		return applicationDate;
	}

	public void setApplicationDate(Long applicationDate) {
		this.applicationDate = applicationDate;
	}

	public Boolean getEmployerRequested() {
		return employerRequested;
	}

	public void setEmployerRequested(Boolean employerRequested) {
		this.employerRequested = employerRequested;
	}

	public ArrayList<Question> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<Question> questions) {
		this.questions = questions;
	}

	public Integer getJobOfferId() {
		return JobOfferId;
	}

	public void setJobOfferId(Integer jobOfferId) {
		JobOfferId = jobOfferId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setDocuments(Documents documents) {
		this.documents = documents;
	}
	
	public Documents getDocuments() {
		return documents;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
	
	public Integer getStatus() {
		return status;
	}
	
	public enum Status {
		DELIVERED(0, R.string.job_delivered, R.color.job_delivered),
		CHECKED(1, R.string.job_checked, R.color.job_checked),
		SELECTION_ENDED(2, R.string.job_selection_ended, R.color.job_selection_ended),
		GOT_THE_JOB(3, R.string.got_the_job, R.color.got_the_job),
		IN_PROGRESS(4, R.string.job_selection_in_progress, R.color.job_selection_in_progress),
		/**
		 * Code 100 breaks the run 0 to 4, so lookups go through the status field and not through
		 * ordinal().
		 */
		EMPLOYER_WEBSITE_VISITED(100, R.string.employer_website_visited, R.color.employer_website_visited);

		public int status;
		public int stringId;
		public int colorId;

		Status(int st, int stringId, int colorId) {
			this.status = st;
			this.stringId = stringId;
			this.colorId = colorId;
		}
		
		
		/**
		 * Scans values() in order; 100 returns EMPLOYER_WEBSITE_VISITED, while 5 matches nothing
		 * and throws IllegalStateException instead of returning null, so callers that may receive
		 * unknown server codes must catch it.
		 */
		public static Status getStatus(int stat) {
			for (Status status : Status.values()) {
				if (stat == status.status) {
					return status;
				}
			}
			throw new IllegalStateException("Undefined JobApplication status :" + stat);
		}
	}
}
