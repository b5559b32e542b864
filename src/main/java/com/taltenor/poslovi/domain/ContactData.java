/*
 * Keeps a contact's phone and email items in two hash sets, so items with equal data text and type
 * are stored once. addEmails and addPhones wrap raw strings as selected items with no id, and the
 * two getAll methods flatten the sets into new lists, emails first.
 */
package com.taltenor.poslovi.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactData {

	private Set<ContactDataItem> phones;
	private Set<ContactDataItem> emails;
	
	public ContactData() {
		emails = new HashSet<ContactDataItem>();
		phones = new HashSet<ContactDataItem>();
	}
	
	public Set<ContactDataItem> getPhones() {
		return phones;
	}
	public void setPhones(Set<ContactDataItem> phones) {
		this.phones = phones;
	}
	public Set<ContactDataItem> getEmails() {
		return emails;
	}
	public void setEmails(Set<ContactDataItem> emails) {
		this.emails = emails;
	}

	public void addEmail(ContactDataItem contactDataItem) {
		emails.add(contactDataItem);
	}

	public void addPhone(ContactDataItem contactDataItem) {
		phones.add(contactDataItem);
	}

	/**
	 * HashSet.add keeps an existing equal element, so if an unselected item with the same text
	 * already exists it stays unselected and the new selected one is dropped.
	 */
	public void addEmails(List<String> selectedEmails) {
		for (String selectedEmail : selectedEmails) {
			emails.add(new ContactDataItem(null, selectedEmail, ContactDataItem.DataType.EMAIL, true));
		}
	}

	public void addPhones(List<String> selectedPhones) {
		for (String selectedPhone : selectedPhones) {
			phones.add(new ContactDataItem(null, selectedPhone, ContactDataItem.DataType.PHONE, true));
		}
	}
	
	public List<ContactDataItem> getAllContactDataItems() {
		List<ContactDataItem> contactDataItems = new ArrayList<ContactDataItem>();
		contactDataItems.addAll(emails);
		contactDataItems.addAll(phones);
		return contactDataItems;
	}
	
	/**
	 * Within each group the order follows HashSet iteration, not insertion order.
	 */
	public List<ContactDataItem> getAllContactSelectedDataItems() {
		List<ContactDataItem> contactDataItems = new ArrayList<ContactDataItem>();
		for (ContactDataItem email : emails) {
			if (email.getIsSelected()) {
				contactDataItems.add(email);
			}
		}
		for (ContactDataItem phone : phones) {
			if (phone.getIsSelected()) {
				contactDataItems.add(phone);
			}
		}
		return contactDataItems;
	}
}
