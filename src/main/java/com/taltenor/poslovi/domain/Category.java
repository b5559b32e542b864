/*
 * A selectable list item with nothing beyond DomainObject apart from a list copier.
 */
package com.taltenor.poslovi.domain;

import java.util.ArrayList;
import java.util.List;

public class Category extends DomainObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A copy whose selection can change without touching the given list.
	 */
	public static List<Category> cloneCategoryList(List<Category> categories) {
		// Only id, name and selection are copied; a null list throws.
		List<Category> clones = new ArrayList<Category>();
		for (Category category : categories) {
			Category clone = new Category();
			clone.setId(category.getId());
			clone.setName(category.getName());
			clone.setIsSelected(category.getIsSelected());
			clones.add(clone);
		}
		return clones;
	}
}
