/*
 * An employer as Gson reads it, with an intro text, an image, a web address, a company link and
 * its job offers.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Employer extends DomainObject {

	private static final long serialVersionUID = 1L;

	@SerializedName("intro_text")
	private String introText;
	@SerializedName("image_url")
	private String imageURL;
	@SerializedName("hr")
	private Boolean hr;
	@SerializedName("web")
	private String web;
	/**
	 * The company page shown in the app.
	 */
	@SerializedName("link")
	private String link;
	@SerializedName("job_offers")
	private ArrayList<JobOffer> jobOffers;

	public String getIntroText() {
		return introText;
	}

	public String getImageURL() {
		return imageURL;
	}

	/**
	 * Boxed, so it returns null when the JSON has no "hr".
	 */
	public Boolean isHr() {
		return hr;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getLink() {
		return link;
	}

	/**
	 * Null when the response has no "job_offers".
	 */
	public ArrayList<JobOffer> getJobOffers() {
		return jobOffers;
	}
}
