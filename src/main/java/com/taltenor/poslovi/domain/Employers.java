/*
 * One page of employers as Gson reads it, also Serializable so a page can go into an Intent or
 * Bundle.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One page of employers. foundRows is the total count the server reports.
 */
public class Employers implements Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("employers")
	private List<Employer> employers;
	@SerializedName("found_rows")
	private Integer foundRows;

	public List<Employer> getEmployers() {
		return employers;
	}

	public void setEmployers(List<Employer> employers) {
		this.employers = employers;
	}

	/**
	 * The total across all pages, so a caller can compare it with the employers loaded so far.
	 */
	public Integer getFoundRows() {
		return foundRows;
	}

	public void setFoundRows(Integer foundRows) {
		this.foundRows = foundRows;
	}
}
