package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

/**
 * A consent the user can give; its type is what the app sends back when it is given.
 */
public class Consent {

	@SerializedName("title")
	private String title;
	@SerializedName("text")
	private String text;
	@SerializedName("type")
	private String type;

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public String getType() {
		return type;
	}
}
