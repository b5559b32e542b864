/*
 * Represents one person with a name, photo URI, recommendation flag and a ContactData of phone and
 * email items, where each item carries its own selected flag. setSelectedContactData copies the
 * selection from another ContactData by matching data strings, and getSelectedEmails and
 * getSelectedPhones read the flags back as plain strings. The phone and email getters delegate to
 * the held contactData, so replacing it with setContactData changes what every one of these
 * methods sees.
 */
package com.taltenor.poslovi.domain;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Contact extends DomainObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private ContactData contactData;
	private Uri photoURI;
	private Boolean hasJobRecommendation;
	
	/**
	 * Starts with an empty ContactData and no job recommendation, so the delegating getters never
	 * meet a null holder.
	 */
	public Contact() {
		contactData = new ContactData();
		hasJobRecommendation = false;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public void setName(String name) {
		this.name = name;
	}
	public Set<ContactDataItem> getPhones() {
		return contactData.getPhones();
	}
	public Set<ContactDataItem> getEmails() {
		return contactData.getEmails();
	}
	public Uri getPhotoURI() {
		return photoURI;
	}
	public void setPhotoURI(Uri photoUri) {
		this.photoURI = photoUri;
	}
	
	public Boolean getHasJobRecommendation() {
		return hasJobRecommendation;
	}
	public void setHasJobRecommendation(Boolean hasJobRecommendation) {
		this.hasJobRecommendation = hasJobRecommendation;
	}
	public ContactData getContactData() {
		return contactData;
	}
	public void setContactData(ContactData contactData) {
		this.contactData = contactData;
	}
	@Override
	public String toString() {
		return name == null ? "" : name;
	}
	/**
	 * Only sets flags to true and never clears them, so earlier selections survive. Items are
	 * matched by data string within the same list, so an email is only ever checked against
	 * emails. Cost is the selected count times the own count for each list.
	 */
	public void setSelectedContactData(ContactData selectedContactData) {
		for (ContactDataItem selectedEmail : selectedContactData.getEmails()) {
			for (ContactDataItem email : contactData.getEmails()) {
				if (email.getData().equals(selectedEmail.getData())) {
					email.setIsSelected(true);
				}
			}
		}
		for (ContactDataItem selectedPhone : selectedContactData.getPhones()) {
			for (ContactDataItem phone : contactData.getPhones()) {
				if (phone.getData().equals(selectedPhone.getData())) {
					phone.setIsSelected(true);
				}
			}
		}
	}
	public List<String> getSelectedEmails() {
		List<String> selectedEmails = new ArrayList<String>();
		for (ContactDataItem email : contactData.getEmails()) {
			if (email.getIsSelected()) {
				selectedEmails.add(email.getData());
			}
		}
		return selectedEmails;
	}
	public List<String> getSelectedPhones() {
		List<String> selectedPhones = new ArrayList<String>();
		for (ContactDataItem phone : contactData.getPhones()) {
			if (phone.getIsSelected()) {
				selectedPhones.add(phone.getData());
			}
		}
		return selectedPhones;
	}
	
}
