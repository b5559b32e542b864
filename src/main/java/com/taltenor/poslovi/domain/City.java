package com.taltenor.poslovi.domain;

import java.util.ArrayList;
import java.util.List;

public class City extends DomainObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A copy whose selection can change without touching the given list.
	 */
	public static List<City> cloneCityList(List<City> cities) {
		List<City> clones = new ArrayList<City>();
		for (City city : cities) {
			City clone = new City();
			clone.setId(city.getId());
			clone.setName(city.getName());
			clone.setIsSelected(city.getIsSelected());
			clones.add(clone);
		}
		return clones;
	}
}
