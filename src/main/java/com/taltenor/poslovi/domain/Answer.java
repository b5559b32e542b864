package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

/**
 * An answer offered to a question. A consent question holds one answer whose text is "yes" or
 * "no".
 */
public class Answer {

	private static final String YES = "yes";
	private static final String NO = "no";

	@SerializedName("id")
	private Integer id;
	@SerializedName("text")
	private String text;

	public Answer(Integer id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public boolean isYes() {
		return YES.equals(text);
	}

	public void setYes() {
		text = YES;
	}

	public void setNo() {
		text = NO;
	}
}
