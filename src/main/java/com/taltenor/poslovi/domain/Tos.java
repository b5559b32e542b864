package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the user has accepted the terms of service.
 */
public class Tos {

	@SerializedName("accepted")
	private Boolean accepted = false;

	public Boolean getAccepted() {
		return accepted;
	}
}
