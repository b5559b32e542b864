/*
 * Holds the job offers that Gson reads from the JSON key saved_job_offers; the list stays null
 * until it is set or deserialized.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SavedJobs implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("saved_job_offers")
	private List<JobOffer> saveJobOffers;
	
	public SavedJobs() {
		super();
	}

	public List<JobOffer> getSaveJobOffers() {
		return saveJobOffers;
	}

	public void setSaveJobOffers(List<JobOffer> saveJobOffers) {
		this.saveJobOffers = saveJobOffers;
	}
}
