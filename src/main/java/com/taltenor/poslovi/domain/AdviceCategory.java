/*
 * Gson fills id from the JSON "id"; only the id is read.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

public class AdviceCategory {

	@SerializedName("id")
	private int id;

	public int getId() {
		return id;
	}
}
