/*
 * Holds banner timing constants and an inner type whose one field is read by Gson from the JSON
 * key "banner" and compared against the ADVERTICUM, GOOGLE or NONE constants.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerSettings implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public static final long BANNER_VISIBILITY_PERIOD = 12000;
	public static final long BANNER_ON_SCROLL_FINISHED_VISIBILITY_PERIOD = 0;
	
	/**
	 * This is a non-static inner class, so code that creates it with new needs an enclosing
	 * BannerSettings instance.
	 */
	public class BannerType {
		public static final String ADVERTICUM = "adverticum";
		public static final String GOOGLE = "google";
		public static final String NONE = "";
		
		@SerializedName("banner")
		private String type;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}		
	}
	
}
