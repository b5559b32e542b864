package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

/**
 * The job offer a short link stands for.
 */
public class JobShortUrlResponse {

	@SerializedName("id")
	private Integer id;

	public Integer getId() {
		return id;
	}
}
