/*
 * Pairs a contact with a job offer, along with a device identifier string and a user email, on top
 * of DomainObject.
 */
package com.taltenor.poslovi.domain;

public class JobRecommendation extends DomainObject {

	private static final long serialVersionUID = 1L;

	private Contact contact;
	private JobOffer jobOffer;
	private String androidId;

	private String userEmail;

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public JobOffer getJobOffer() {
		return jobOffer;
	}

	public void setJobOffer(JobOffer jobOffer) {
		this.jobOffer = jobOffer;
	}

	public String getAndroidId() {
		return androidId;
	}

	public void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	public String getUserEmail() {
		// Gives an empty string instead of null when no email is set, so callers can use the
		// result directly.
		return userEmail == null ? "" : userEmail;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
}
