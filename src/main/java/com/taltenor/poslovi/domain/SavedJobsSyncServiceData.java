/*
 * Collects saved and deleted job offers that still need syncing, and turns each list into indexed
 * request parameters. hasSyncData reports whether either list has entries.
 */
package com.taltenor.poslovi.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedJobsSyncServiceData implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<JobOffer> savedJobsNotSynced;
	private List<JobOffer> deletedJobsNotSynced;

	public List<JobOffer> getSavedJobsNotSynced() {
		return savedJobsNotSynced;
	}

	public void setSavedJobsNotSynced(List<JobOffer> savedJobsNotSynced) {
		this.savedJobsNotSynced = savedJobsNotSynced;
	}

	public List<JobOffer> getDeletedJobsNotSynced() {
		return deletedJobsNotSynced;
	}

	public void setDeletedJobsNotSynced(List<JobOffer> deletedJobsNotSynced) {
		this.deletedJobsNotSynced = deletedJobsNotSynced;
	}

	/**
	 * Keys follow list order, so offers with ids 12 and 40 give savedjoboffers[0]=12 and
	 * savedjoboffers[1]=40. The list must be set, and every offer must have an id.
	 */
	public Map<String, String> getSavedJobsNotSyncedIDs() {
		Map<String, String> ids = new HashMap<String, String>();
		int i = 0;

		for (JobOffer jo : savedJobsNotSynced) {
			ids.put("savedjoboffers[" + i + "]", jo.getId().toString());
			i++;
		}

		return ids;
	}

	/**
	 * Same indexing scheme as for saved offers, with the deletedjoboffers prefix.
	 */
	public Map<String, String> getDeletedJobsNotSyncedIDs() {
		Map<String, String> ids = new HashMap<String, String>();
		int i = 0;
		for (JobOffer jo : deletedJobsNotSynced) {
			ids.put("deletedjoboffers[" + i + "]", jo.getId().toString());
			i++;
		}

		return ids;
	}

	public boolean hasSyncData() {

		boolean hasSyncData = false;

		// A null list counts as empty.
		if (savedJobsNotSynced != null && savedJobsNotSynced.size() > 0) {
			hasSyncData = true;
		} else if (deletedJobsNotSynced != null && deletedJobsNotSynced.size() > 0) {
			hasSyncData = true;
		}

		return hasSyncData;
	}
}
