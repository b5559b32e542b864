/*
 * Owns the app's local SQLite database: it creates the read-job, saved-search and recommendation
 * tables, migrates older schemas step by step, and offers read and write helpers for each table.
 * Reads go through getReadableDatabase. Writes wrap single statements in begin,
 * setTransactionSuccessful and end calls on getWritableDatabase, which SQLiteOpenHelper caches, so
 * the repeated calls reach one connection. Saved searches are stored as flat columns and rebuilt
 * into JobOffersFilter objects on load; deleteIdenticalJobSearches depends on that load and on the
 * filter's equals. Recommendations are keyed by contact id, and an existence check picks update or
 * insert.
 */
package com.taltenor.poslovi.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.taltenor.poslovi.domain.Contact;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobRecommendation;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;
import com.taltenor.poslovi.fragment.job.JobsMode;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.services.filters.PublishDateFilter;
import com.taltenor.poslovi.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DatabaseOpenHelper extends SQLiteOpenHelper {


    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs with the old and new
     * numbers, so each new version needs a matching step there.
     */
    private static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "database.db";

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet, so a fresh install gets the current schema
        // here and onUpgrade does not run.
        db.execSQL(TReadJob.createStatement());
        db.execSQL(TSavedJobSearch.createStatement());
        db.execSQL(TJobsRecommendation.createStatement());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a database at exactly version 1 gets the web column; the later steps test ranges so
        // they chain, e.g. upgrading from 3 to 8 runs the steps for 4, 5, 6, 7 and 8 in order.
        if(oldVersion == 1){
            db.execSQL("ALTER TABLE saved_job ADD COLUMN web TEXT;");
        }
        if(oldVersion <= 2 && newVersion >= 3){
            db.execSQL("ALTER TABLE saved_job_search ADD COLUMN publish_date INTEGER;");
        }
        if(oldVersion <= 3 && newVersion >= 4){
            db.execSQL(TJobsRecommendation.createStatement());
        }
        if(oldVersion <= 4 && newVersion >= 5){
            db.execSQL("ALTER TABLE saved_job ADD COLUMN sms_share_link TEXT;");
            db.execSQL("ALTER TABLE saved_job ADD COLUMN default_share_link TEXT;");
        }
        if(oldVersion <= 5 && newVersion >= 6){
            // The DEFAULT clauses fill existing rows, so older saved jobs read 0 for is_external
            // and sync_status and 1 for show_apply_button.
            db.execSQL("ALTER TABLE saved_job ADD COLUMN is_external INTEGER DEFAULT 0;");
        }
        if(oldVersion <= 6 && newVersion >= 7){
            db.execSQL("ALTER TABLE saved_job ADD COLUMN sync_status INTEGER DEFAULT 0;");
        }
        if(oldVersion <= 7 && newVersion >= 8){
            db.execSQL("ALTER TABLE saved_job ADD COLUMN show_apply_button INTEGER DEFAULT 1;");
        }
    }

    public void markJobRead(JobOffer offer) {
        // Inserts the offer id only when it is absent, so marking a job read twice still leaves
        // one row.
        boolean exists = checkIfRowExists(TReadJob.TABLE_NAME, TReadJob.columns()[0], offer.getId());
        if(!exists) {
            getWritableDatabase().beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put(TReadJob.Column.id.name(), offer.getId());
            getWritableDatabase().insert(TReadJob.TABLE_NAME, null, cv);
            // setTransactionSuccessful must precede endTransaction, or the insert is rolled back;
            // the other write helpers follow the same order.
            getWritableDatabase().setTransactionSuccessful();
            getWritableDatabase().endTransaction();
        }
    }

    public List<Integer> loadReadJobsIds() {
        // No ORDER BY is given, so the ids come back in whatever order SQLite returns them.
        Cursor cur = this.getReadableDatabase().query(TReadJob.TABLE_NAME, new String[] {TReadJob.Column.id.name()}, null, null, null, null, null);
        List<Integer> ids = new ArrayList<>();
        while(cur.moveToNext()) {
            ids.add(cur.getInt(cur.getColumnIndex(TReadJob.Column.id.name())));
        }
        cur.close();
        return ids;
    }

    public List<SavedJobOfferFilter> loadPreviousJobSearches(){
        // Newest first by save time, so the most recent search leads the list.
        Cursor cur = this.getReadableDatabase().query("saved_job_search", TSavedJobSearch.columns(), null, null, null, null, TSavedJobSearch.Column.timestamp.name() + " DESC");
        List<SavedJobOfferFilter> result = new ArrayList<>();

        while(cur.moveToNext()){
            int id = cur.getInt(cur.getColumnIndex(TSavedJobSearch.Column.id.name()));

            String position = cur.getString(cur.getColumnIndex(TSavedJobSearch.Column.position.name()));
            // A list left out on save is NULL here and is handed to Util.listifyString as it is.
            List<Integer> employers = Util.listifyString(cur.getString(cur.getColumnIndex(TSavedJobSearch.Column.employers.name())));
            List<Integer> cities = Util.listifyString(cur.getString(cur.getColumnIndex(TSavedJobSearch.Column.cities.name())));
            List<Integer> categories = Util.listifyString(cur.getString(cur.getColumnIndex(TSavedJobSearch.Column.categories.name())));
            String description = cur.getString(cur.getColumnIndex(TSavedJobSearch.Column.description.name()));
            PublishDateFilter filter = null;
            // publish_date was added in version 3 and may be NULL; then the rebuilt filter has no
            // publish date, matching saveJobSearch, which writes it only when set.
            if(!cur.isNull(cur.getColumnIndex(TSavedJobSearch.Column.publish_date.name()))) {
                filter = PublishDateFilter.createPublishDate(cur.getInt(cur.getColumnIndex(TSavedJobSearch.Column.publish_date.name())));
            }
            // Every rebuilt filter gets the fixed arguments 1 and 30 and the search-filter mode,
            // so stored searches differ only in the saved fields.
            JobOffersFilter jobOffersFilter = new JobOffersFilter(1, 30, categories, cities, employers, position, JobsMode.LOAD_JOBS_BY_SEARCH_FILTER, filter);
            result.add(new SavedJobOfferFilter(id, description, jobOffersFilter));
        }

        cur.close();

        return result;
    }

    /**
     * Always inserts a new row; identical earlier searches are removed only through
     * deleteIdenticalJobSearches. A null position and null or empty lists are not written, so
     * those columns stay NULL.
     */
    public void saveJobSearch(SavedJobOfferFilter savedJobOfferFilter){
        this.getWritableDatabase().beginTransaction();
        ContentValues contentValues = new ContentValues();

        if(savedJobOfferFilter.getFilter().getPosition() != null) {
            contentValues.put(TSavedJobSearch.Column.position.name(), savedJobOfferFilter.getFilter().getPosition());
        }

        if (savedJobOfferFilter.getFilter().getEmployers() != null && savedJobOfferFilter.getFilter().getEmployers().size() > 0) {
            String stringifiedList = Util.stringifyList(savedJobOfferFilter.getFilter().getEmployers());
            contentValues.put(TSavedJobSearch.Column.employers.name(), stringifiedList);
        }

        if (savedJobOfferFilter.getFilter().getCities() != null && savedJobOfferFilter.getFilter().getCities().size() > 0) {
            String stringifiedList = Util.stringifyList(savedJobOfferFilter.getFilter().getCities());
            contentValues.put(TSavedJobSearch.Column.cities.name(), stringifiedList);
        }

        if (savedJobOfferFilter.getFilter().getCategories() != null && savedJobOfferFilter.getFilter().getCategories().size() > 0) {
            String stringifiedList = Util.stringifyList(savedJobOfferFilter.getFilter().getCategories());
            contentValues.put(TSavedJobSearch.Column.categories.name(), stringifiedList);
        }

        // The insert time in milliseconds drives the newest-first order in
        // loadPreviousJobSearches.
        contentValues.put(TSavedJobSearch.Column.timestamp.name(), System.currentTimeMillis());
        contentValues.put(TSavedJobSearch.Column.description.name(), savedJobOfferFilter.getDescription());

        if (savedJobOfferFilter.getFilter().getPublishDate() != null) {
            // Stores the publish-date filter's id, which loadPreviousJobSearches turns back into a
            // filter through createPublishDate.
            Integer publish_date_id = savedJobOfferFilter.getFilter().getPublishDate().getId();
            contentValues.put(TSavedJobSearch.Column.publish_date.name(), publish_date_id);
        }

        getWritableDatabase().insert("saved_job_search", null, contentValues);

        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    /**
     * Finds the smallest value in the column and deletes every row holding it, so tied rows are
     * all removed; table and column names are spliced into the SQL as they are, not bound.
     */
    public void deleteOldestTableRow(String tableName, String columnName){
        Cursor cur = this.getReadableDatabase().query(tableName, new String[] {"min(" + columnName + ")"}, null, null, null, null, null);

        // An aggregate without GROUP BY always returns exactly one row, so moveToNext succeeds
        // even when the table is empty.
        cur.moveToNext();
        long min = cur.getLong(0);
        cur.close();

        this.getWritableDatabase().beginTransaction();
        getWritableDatabase().delete(tableName, columnName +  " = ?", new String[] {String.valueOf(min)});
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    public void deleteSavedJobOffer(SavedJobOfferFilter savedJobOfferFilter){
        this.getWritableDatabase().beginTransaction();
        // The enum constant concatenates as its name, so the clause reads "id = ?" with the saved
        // search's id bound.
        getWritableDatabase().delete("saved_job_search", TSavedJobSearch.Column.id + " = ?", new String[]{String.valueOf(savedJobOfferFilter.getId())});
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    public int getTableRowsCount(String tableName, String columnName) {
        // count(column) counts only non-NULL values, so a nullable column can report fewer than
        // the table's row total.
        Cursor cur = this.getReadableDatabase().query(tableName, new String[] {"count(" + columnName + ")"}, null, null, null, null, null);
        cur.moveToNext();
        int count = cur.getInt(0);

        cur.close();
        return count;
    }

    public void saveJobRecommendation(JobRecommendation jobRecommendation){
        // Acts as an upsert keyed on contact id: an existing row for the contact is updated, and
        // otherwise a new row is inserted.
        boolean exists = checkIfRowExists(TJobsRecommendation.TABLE_NAME, TJobsRecommendation.Column.contact_id.name(), jobRecommendation.getContact().getId());

        if(exists){
            updateJobRecommendation(jobRecommendation);
        } else{
            insertJobRecommendation(jobRecommendation);
        }
    }

    /**
     * Rewrites the name, emails, phones and timestamp of every row with this contact id;
     * contact_id itself is left as it is.
     */
    private void updateJobRecommendation(JobRecommendation jobRecommendation){
        this.getWritableDatabase().beginTransaction();
        ContentValues contentValues = new ContentValues();

        contentValues.put(TJobsRecommendation.Column.contact_name.name(), jobRecommendation.getContact().getName());

        // Only the contact's selected emails and phones are stored, not all of its data.
        String stringifiedEmails = Util.stringifyList(jobRecommendation.getContact().getSelectedEmails());
        contentValues.put(TJobsRecommendation.Column.emails.name(), stringifiedEmails);

        String stringifiedPhones = Util.stringifyList(jobRecommendation.getContact().getSelectedPhones());
        contentValues.put(TJobsRecommendation.Column.phones.name(), stringifiedPhones);

        contentValues.put(TJobsRecommendation.Column.timestamp.name(), System.currentTimeMillis());

        getWritableDatabase().update(TJobsRecommendation.TABLE_NAME, contentValues,
                TJobsRecommendation.Column.contact_id + " = ?",
                new String[]{String.valueOf(jobRecommendation.getContact().getId())});

        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    public void insertJobRecommendation(JobRecommendation jobRecommendation){

        this.getWritableDatabase().beginTransaction();

        ContentValues contentValues = new ContentValues();
        // contact_id is written only on insert; updates find the row through it.
        contentValues.put(TJobsRecommendation.Column.contact_id.name(), jobRecommendation.getContact().getId());
        contentValues.put(TJobsRecommendation.Column.contact_name.name(), jobRecommendation.getContact().getName());

        String stringifiedEmails = Util.stringifyList(jobRecommendation.getContact().getSelectedEmails());
        contentValues.put(TJobsRecommendation.Column.emails.name(), stringifiedEmails);

        String stringifiedPhones = Util.stringifyList(jobRecommendation.getContact().getSelectedPhones());
        contentValues.put(TJobsRecommendation.Column.phones.name(), stringifiedPhones);

        contentValues.put(TJobsRecommendation.Column.timestamp.name(), System.currentTimeMillis());

        getWritableDatabase().insert(TJobsRecommendation.TABLE_NAME, null, contentValues);
        getWritableDatabase().setTransactionSuccessful();
        getWritableDatabase().endTransaction();
    }

    public boolean checkIfRowExists(String tableName, String idName, Integer id) {
        // The id is bound as a parameter, while the table and column names are concatenated; id
        // must be non-null because toString is called on it.
        Cursor cur = this.getWritableDatabase().rawQuery("select 1 from " + tableName + " where " + idName + "=?", new String[]{id.toString()});
        boolean exists = cur.getCount() > 0;
        cur.close();
        return exists;
    }

    public List<JobRecommendation> getJobRecommendations(){
        // Oldest first by timestamp; the timestamp orders the rows but is not copied onto the
        // returned objects.
        Cursor cur = this.getReadableDatabase().query(TJobsRecommendation.TABLE_NAME, TJobsRecommendation.columns(),
                null, null, null, null, TJobsRecommendation.Column.timestamp.name() + " ASC");

        List<JobRecommendation> result = new ArrayList<>();

        while (cur.moveToNext()){
            Contact contact = new Contact();
            JobRecommendation rec = new JobRecommendation();

            int id = cur.getInt(cur.getColumnIndex(TJobsRecommendation.Column.id.name()));
            rec.setId(id);

            int contact_id = cur.getInt(cur.getColumnIndex(TJobsRecommendation.Column.contact_id.name()));
            contact.setId(contact_id);

            String contact_name = cur.getString(cur.getColumnIndex(TJobsRecommendation.Column.contact_name.name()));
            contact.setName(contact_name);
            rec.setContact(contact);

            String emails = cur.getString(cur.getColumnIndex(TJobsRecommendation.Column.emails.name()));
            if(emails != null) {
                // The stored list is split on commas into separate entries; a NULL column leaves
                // the contact's emails or phones untouched.
                List<String> emailsList = Arrays.asList(emails.split(","));
                contact.getContactData().addEmails(emailsList);
            }

            String phones = cur.getString(cur.getColumnIndex(TJobsRecommendation.Column.phones.name()));
            if(phones != null) {
                List<String> phonesList = Arrays.asList(phones.split(","));
                contact.getContactData().addPhones(phonesList);
            }

            result.add(rec);
        }

        cur.close();

        return result;
    }

    public void deleteIdenticalJobSearches(SavedJobOfferFilter savedJobOfferFilter) {
        // Loads every saved search and compares each one with the given filter, so the cost grows
        // with the number of saved rows.
        List<SavedJobOfferFilter> previousJobSearches = loadPreviousJobSearches();

        List<Integer> idsToRemove = generateSavedJobOfferFilterIds(savedJobOfferFilter, previousJobSearches);

        if(idsToRemove != null && idsToRemove.size() > 0) {
            this.getWritableDatabase().beginTransaction();

            // The ids are integers joined into the IN list, e.g. [4, 9] gives "IN (4, 9)"; nothing
            // is deleted when no search matches.
            getWritableDatabase().execSQL(String.format("DELETE FROM saved_job_search " +
                    "WHERE " + TSavedJobSearch.Column.id.name() + " " +
                    "IN (%s);", TextUtils.join(", ", idsToRemove)
            ));

            getWritableDatabase().setTransactionSuccessful();
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Returns an empty list, never null, when nothing matches; JobOffersFilter.equals decides what
     * counts as identical, and descriptions are not compared.
     */
    private List<Integer> generateSavedJobOfferFilterIds (SavedJobOfferFilter filter, List<SavedJobOfferFilter> previousJobSearches) {

        List<Integer> ids = new ArrayList<>();
        if(previousJobSearches != null && previousJobSearches.size() > 0){
            for(SavedJobOfferFilter previousJobSearch : previousJobSearches){
                if(filter.getFilter().equals(previousJobSearch.getFilter())){
                    ids.add(previousJobSearch.getId());
                }
            }
        }
        return ids;
    }
}
