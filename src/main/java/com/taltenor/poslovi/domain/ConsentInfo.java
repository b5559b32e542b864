/*
 * A consent's title and text as Gson reads them, read-only.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

public class ConsentInfo {

	@SerializedName("title")
	private String title;
	@SerializedName("text")
	private String text;

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
}
