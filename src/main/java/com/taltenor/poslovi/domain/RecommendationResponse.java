package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Status 1 means the recommendation was stored.
 */
public class RecommendationResponse {

	@SerializedName("status")
	private int status;

	public int getStatus() {
		return status;
	}
}
