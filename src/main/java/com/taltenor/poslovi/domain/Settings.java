/*
 * Holds selected cities, selected categories and a notification code. The constructor and
 * setCategories turn plain id lists into City and Category objects marked as selected. The checked
 * arrays report those flags in list order, and NotificationSetting maps the stored integer to a
 * named constant.
 */
package com.taltenor.poslovi.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Settings implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<City> cities = new ArrayList<City>();
	private List<Category> categories;
	private Integer notifications;

	/**
	 * Each id becomes a new object with only its id set and its selected flag true; a null id list
	 * leaves an empty list.
	 */
	public Settings(List<Integer> cityIds, List<Integer> categoryIds, List<Integer> employerIds, Integer notifications) {
		super();

		// Create new cities from city ids
		if (cityIds != null) {

			for (Integer cityId : cityIds) {
				City newCity = new City();
				newCity.setId(cityId);
				newCity.setIsSelected(true);

				cities.add(newCity);
			}
		}

		categories = new ArrayList<Category>();

		if (categoryIds != null) {

			for (Integer categoryId : categoryIds) {
				Category newCategory = new Category();
				newCategory.setId(categoryId);
				newCategory.setIsSelected(true);

				categories.add(newCategory);
			}
		}

		this.notifications = notifications;
	}

	public List<City> getCities() {
		return cities;
	}

	public void setCities(List<City> cities) {
		this.cities = cities;
	}

	public List<Category> getCategories() {
		return categories;
	}

	/**
	 * Replaces the categories with new selected ones built from the ids; unlike the constructor,
	 * it needs a non-null list.
	 */
	public void setCategories(List<Integer> categoryIds) {
		this.categories = new ArrayList<Category>();

		for (Integer categoryId : categoryIds) {
			Category newCategory = new Category();
			newCategory.setId(categoryId);
			newCategory.setIsSelected(true);

			categories.add(newCategory);
		}
	}

	public Integer getNotifications() {
		return notifications;
	}

	/**
	 * Codes 0, 1, 7 and 30 map to a constant; any other code throws IllegalStateException, and a
	 * null code fails on unboxing.
	 */
	public NotificationSetting getNotificationSetting() {
		return NotificationSetting.createNotificationSetting(notifications);
	}

	public void setNotifications(Integer notifications) {
		this.notifications = notifications;
	}

	public boolean[] getCategoriesChecked() {
		boolean[] checkedCategories = new boolean[categories.size()];

		// Index i holds category i's selected flag, so two categories with only the second
		// deselected give {true, false}.
		for (int i = 0; i < categories.size(); i++) {
			checkedCategories[i] = categories.get(i).getIsSelected();
		}

		return checkedCategories;
	}

	public boolean[] getCitiesChecked() {
		boolean[] checkedCities = new boolean[cities.size()];

		for (int i = 0; i < cities.size(); i++) {
			checkedCities[i] = cities.get(i).getIsSelected();
		}

		return checkedCities;
	}

	/**
	 * Keeps every category but clears its selected flag, so the checked array becomes all false.
	 */
	public void deselectCategories() {

		for (Category category : categories) {
			category.setIsSelected(false);
		}
	}

	public void deselectAllCities() {

		for (City city : cities) {
			city.setIsSelected(false);
		}
	}

	/**
	 * Each constant carries the integer stored in the notifications field.
	 */
	public enum NotificationSetting {

		DISABLED(0), DAILY(1), WEEKLY(7), MONTHLY(30);
		
		public int notification;

		private NotificationSetting(int notification) {
			this.notification = notification;
		}

		/**
		 * Factory method for creating {@link NotificationSetting} object
		 */
		public static NotificationSetting createNotificationSetting(int type) {
			// A linear search over the constants: 7 returns WEEKLY, while 5 matches none and
			// throws IllegalStateException.
			for (NotificationSetting ns : NotificationSetting.values()) {
				if (type == ns.notification) {
					return ns;
				}
			}

			throw new IllegalStateException("Undefined notification setting  type: " + type);
		}
	}
}
