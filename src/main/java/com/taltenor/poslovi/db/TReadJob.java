/*
 * Defines the read_job table: a single integer primary-key column holding the ids of job offers
 * marked as read, with its CREATE statement and column list.
 */
package com.taltenor.poslovi.db;

public class TReadJob {
    public static final String TABLE_NAME = "read_job";

    public static String createStatement() {
        return "CREATE TABLE read_job ("
                + Column.id + " INTEGER PRIMARY KEY);";
    }

    public enum Column {
        id;
    }

    public static String[] columns() {
        return new String[] { Column.id.name() };
    }
}
