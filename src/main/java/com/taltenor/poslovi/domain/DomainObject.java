package com.taltenor.poslovi.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An item with an id that a list can show by name and let the user select.
 */
public class DomainObject implements OptionsListInterface, Serializable {

	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	protected Integer id;
	@SerializedName("name")
	private String name;
	@SerializedName("selected")
	private Boolean isSelected = false;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Boolean getIsSelected() {
		return isSelected == null ? false : isSelected;
	}

	@Override
	public void setIsSelected(Boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Two objects of the same class are the same item when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass() || getId() == null)
			return false;
		return getId().equals(((DomainObject) obj).getId());
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public String toString() {
		return getName() == null ? "" : getName();
	}
}
