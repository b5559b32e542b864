/*
 * Column names for a profile query, plus each column's index within PROJECTION.
 */
package com.taltenor.poslovi.domain;

public interface ProfileQuery {
	String[] PROJECTION = { "data1", "is_primary", "data2", "data3" };

	int ADDRESS = 0;
	int IS_PRIMARY = 1;
	int GIVEN_NAME = 2;
	int FAMILY_NAME = 3;
}
