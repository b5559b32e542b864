/*
 * Wraps a Gson result holding a list of files, a list of biographies and a map of totals keyed by
 * "files" and "biographies". The first getBiographies call tags every biography as a biography and
 * records that in biographiesAreSetAsCV, so later calls skip the loop. The selection methods
 * collect ids of flagged documents, and getAllSelected joins file ids then biography ids.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Documents implements Serializable {

	private static final long serialVersionUID = 1L;
	@SerializedName("files")
	public List<Document> documents;
	@SerializedName("biographies")
	public List<Document> biographies;
	@SerializedName("total_number")
	private HashMap<String, Integer> totalNumber;
	private Boolean biographiesAreSetAsCV = false;
	
	public List<Document> getDocuments() {
		return documents;
	}
	
	public void setDocuments(List<Document> documents) {
		this.documents = documents;
	}
	
	/**
	 * Marking happens once, on first read, so biographies passed to setBiographies after that are
	 * not marked unless the flag is reset to false.
	 */
	public List<Document> getBiographies() {
		if (!getBiographiesAreSetAsCV()) {
			for (int i = 0; i < biographies.size(); i++) {
				biographies.get(i).setIsBiography(true);
			}
			this.setBiographiesAreSetAsCV(true);
		}
		return biographies;
	}
	
	public void setBiographies(List<Document> biographies) {
		this.biographies = biographies;
	}

	public HashMap<String, Integer> getFoundRows() {
		return totalNumber;
	}

	@SuppressWarnings("unchecked")
	public void setFoundRows(HashMap foundRows) {
		this.totalNumber = foundRows;
	}
	
	/**
	 * Returns null when the key is missing, and throws if totalNumber itself was never set.
	 */
	public Integer getDocumentsNumber() {
		return totalNumber.get("files");
	}

	public Integer getBiographiesNumber() {
		return totalNumber.get("biographies");
	}

	public Boolean getBiographiesAreSetAsCV() {
		return biographiesAreSetAsCV;
	}

	public void setBiographiesAreSetAsCV(Boolean biographiesAreSetAsCV) {
		this.biographiesAreSetAsCV = biographiesAreSetAsCV;
	}
	
	public List<Long> getSelectedDocuments() {
		List<Long> selectedDocuments = new ArrayList<>();
		for (Document document : getDocuments()) {
			if (document.getIsSelected()) {
				selectedDocuments.add(document.getId());
			}
		}
		return selectedDocuments;
	}
	
	public int selectedDocumentsCount() {
		return getSelectedDocuments().size();
	}
	
	public List<Long> getSelectedBiographies() {
		List<Long> selectedBiographies = new ArrayList<>();
		for (Document document : getBiographies()) {
			if (document.getIsSelected()) {
				selectedBiographies.add(document.getId());
			}
		}
		return selectedBiographies;
	}
	
	public int selectedBiographiesCount() {
		return getSelectedBiographies().size();
	}
	
	/**
	 * Appends to the new list built by getSelectedDocuments, so no stored list changes; selected
	 * file ids [4] and biography ids [9] give [4, 9].
	 */
	public List<Long> getAllSelected() {
		List<Long> allSelected = getSelectedDocuments();
		allSelected.addAll(getSelectedBiographies());
		return allSelected;
	}
}
