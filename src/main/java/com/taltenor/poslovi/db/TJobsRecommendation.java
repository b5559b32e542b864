/*
 * Defines the schema for stored contact job recommendations: the table name, its CREATE statement,
 * and the column names as an enum whose constant names serve as the SQL identifiers.
 */
package com.taltenor.poslovi.db;

public class TJobsRecommendation {
    public static final String TABLE_NAME = "contact_jobs_recommendation";

    public static String createStatement() {
        // Enum constants concatenate as their names, so the DDL columns match the names used in
        // queries.
        return "CREATE TABLE contact_jobs_recommendation ("
                + Column.id + " INTEGER PRIMARY KEY, "
                + Column.contact_id + " INTEGER, "
                + Column.contact_name + " TEXT,"
                + Column.emails + " TEXT,"
                + Column.phones + " TEXT, "
                + Column.timestamp + " INTEGER);";
    }

    public enum Column {
        id,
        contact_id,
        contact_name,
        emails,
        phones,
        timestamp
    }

    public static String[] columns(){
        // Returned in enum order; renaming a constant renames the column, which existing databases
        // would not have.
        return new String[] {Column.id.name(), Column.contact_id.name(), Column.contact_name.name(),
                Column.emails.name(),Column.phones.name(), Column.timestamp.name()};
    }
}
