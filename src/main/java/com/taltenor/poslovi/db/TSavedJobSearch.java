/*
 * Describes the saved job search table for SQLite: a table name, an enum whose constant names
 * serve as column names, and a CREATE TABLE statement and a projection array built from the same
 * constants. The two methods list the columns separately, so a new constant has to be added to
 * both of them.
 */
package com.taltenor.poslovi.db;

public class TSavedJobSearch {

    public static final String TABLE_NAME = "saved_job_search";

    public enum Column {
        id, /*id of saved search*/
        position, /*saved search position*/
        employers, /*saved search employers*/
        cities, /*saved search cities*/
        categories,/*saved search categories*/
        timestamp,/*saved search timestamp*/
        description,/*saved search description*/
        publish_date;/*saved search publish date*/
    }

    /**
     * id is the INTEGER PRIMARY KEY, timestamp and publish_date are stored as INTEGER, and every
     * other column is TEXT.
     */
    public static String createStatement() {
        return
                "CREATE TABLE " + TABLE_NAME + " (" +
                        Column.id         + " INTEGER PRIMARY KEY, " +
                        Column.position      + " TEXT, " +
                        Column.employers       + " TEXT," +
                        Column.cities          + " TEXT," +
                        Column.categories           + " TEXT," +
                        Column.timestamp        + " INTEGER," +
                        Column.description           + " TEXT," +
                        Column.publish_date       + " INTEGER);";
    }

    /**
     * Names come back in the same order as the table definition, so when this array is the
     * projection, cursor index i is column i.
     */
    public static String[] columns() {
        return new String[] { Column.id.name(),
                              Column.position.name(),
                              Column.employers.name(),
                              Column.cities.name(),
                              Column.categories.name(),
                              Column.timestamp.name(),
                              Column.description.name(),
                              Column.publish_date.name()};
    }

}
