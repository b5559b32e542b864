/*
 * Models one uploaded file or biography as read by Gson, with several JSON keys mapped through
 * SerializedName, plus flags for selection, biography, section-separator rows and disabled state.
 * The constructor sets all of those flags to false except the selected flag. getIsSelected reads
 * an unset selected flag as false, and getLangCode turns the numeric language into a two-letter
 * code.
 */
package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Document implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Long uploaded;
	private String name;
	@SerializedName("file_type")
	private String fileType;
	private Long id;
	private String link;
	private Integer size;
	@SerializedName("default")
	private boolean isDefault;
	private Integer lang;
	private String type;
	/**
	 * Not set by the constructor, so it may be null until assigned; getIsSelected hides that by
	 * returning false.
	 */
	private Boolean isSelected;
	private Boolean isBiography;
	@SerializedName("completness")
	private Number completeness;
	private Boolean isSectionSeparator;
	private Boolean disabled;
	
	public Document() {
		isBiography = false;
		isSectionSeparator = false;
		disabled = false;
	}
	
	public Boolean getIsSelected() {
		return isSelected == null ? false : isSelected;
	}
	
	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}
	
	public Boolean getIsBiography() {
		return isBiography;
	}
	public void setIsBiography(Boolean isBiography) {
		this.isBiography = isBiography;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFileType() {
		return fileType;
	}
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	public Integer getSize() {
		return size;
	}
	public void setSize(Integer size) {
		this.size = size;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Long getUploaded() {
		return uploaded;
	}
	public void setUploaded(Long uploaded) {
		this.uploaded = uploaded;
	}
	public boolean getIsDefault() {
		return isDefault;
	}
	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getLangCode() {
		// Language 1 gives EN and any other non-null value gives SR, so 2 and 0 both give SR; null
		// stays null.
		return getLang() == null ? null : (getLang() == 1 ? "EN" : "SR");
	}
	public Integer getLang() {
		return lang;
	}
	public void setLang(Integer lang) {
		this.lang = lang;
	}
	public Number getCompleteness() {
		return completeness;
	}
	public void setCompleteness(Number completeness) {
		this.completeness = completeness;
	}
	public Boolean getIsSectionSeparator() {
		return isSectionSeparator;
	}
	public void setIsSectionSeparator(Boolean isSectionSeparator) {
		this.isSectionSeparator = isSectionSeparator;
	}
	public Boolean getDisabled() {
		return disabled;
	}
	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}
	/**
	 * This overloads Object.equals rather than overriding it, so collection methods such as
	 * contains do not call it. Two documents with null ids count as equal, and a null argument
	 * throws NullPointerException.
	 */
	public Boolean equals(Document comparingDocument) {
		// compare id values, not Long references
		return getId() == null ? comparingDocument.getId() == null : getId().equals(comparingDocument.getId());
	}

}
