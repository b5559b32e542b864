/*
 * Describes a single phone number or email address with an optional id and a selected flag.
 * Hashing and equality use only the data text and type, so id and selection are ignored when items
 * sit in ContactData's hash sets.
 */
package com.taltenor.poslovi.domain;

import java.util.List;

public class ContactDataItem extends DomainObject {

	private static final long serialVersionUID = 1L;
	
	private String data;
	private DataType dataType;
	private Boolean isSelected;
	
	public enum DataType {
		PHONE, EMAIL;
	}
	
	public ContactDataItem(Integer id, String data, DataType dataType, Boolean isSelected) {
		super();
		this.id = id;
		this.data = data;
		this.dataType = dataType;
		setIsSelected(isSelected);
	}
	
    /**
     * Numbers items from 1 in one sequence across both lists: two emails and one phone get ids 1,
     * 2 and 3. All start unselected, and a duplicate within a list is dropped by the set but still
     * uses up an id.
     */
    public static ContactData createContactData(List<String> emails, List<String> phones){
    	ContactData result = new ContactData();
    	int id = 0;
    	Boolean isSelected = false;
    	for (String email : emails) {
    		result.addEmail(new ContactDataItem(++id, email, DataType.EMAIL, isSelected));
		}
    	for (String phone : phones) {
    		result.addPhone(new ContactDataItem(++id, phone, DataType.PHONE, isSelected));
		}
    	return result;
    }
	
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public DataType getDataType() {
		return dataType;
	}
	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
	
	@Override
	public Boolean getIsSelected() {
		return isSelected;
	}
	
	@Override
	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Kept consistent with equals by using the same two fields; changing data or dataType while
	 * the item is in a HashSet leaves it stored under its old hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		result = prime * result + ((dataType == null) ? 0 : dataType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContactDataItem other = (ContactDataItem) obj;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		if (dataType != other.dataType)
			return false;
		return true;
	}
	
	
}
