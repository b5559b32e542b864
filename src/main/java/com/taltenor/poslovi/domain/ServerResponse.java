/*
 * Gson fills the reply's "success" flag and "message" text from JSON; nothing else here sets them.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

public class ServerResponse {

	@SerializedName("success")
	private boolean success;
	@SerializedName("message")
	private String message;

	public boolean isSuccessful() {
		return success;
	}

	public String getMessage() {
		return message;
	}
}
