/*
 * Contract for list entries that carry a name and a selected flag.
 */
package com.taltenor.poslovi.domain;

public interface OptionsListInterface {

	public Boolean getIsSelected();
	
	public void setIsSelected(Boolean isSelected);

	public String getName();
	
	public void setName(String name);
}
