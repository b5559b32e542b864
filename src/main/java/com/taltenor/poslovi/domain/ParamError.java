package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

/**
 * The error of one request parameter.
 */
public class ParamError {

	@SerializedName("param")
	private String param;
	@SerializedName("message")
	private String message;

	public String getMessage() {
		return message;
	}
}
