/*
 * Tests DatabaseOpenHelper on the Robolectric application: read-job ids are stored once each, and
 * saved searches replace identical ones, are capped at ten rows and come back newest first with
 * their filter intact. Each test gets a new helper, which is closed afterwards.
 */
package com.taltenor.poslovi.db;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;
import com.taltenor.poslovi.fragment.job.JobsMode;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.services.filters.PublishDateFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {

    private DatabaseOpenHelper db;

    @Before
    public void setUp() {
        db = new DatabaseOpenHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Only the id is set, which is all `markJobRead` is checked on.
     */
    private static JobOffer job(int id) {
        JobOffer offer = new JobOffer();
        offer.setId(id);
        return offer;
    }

    /**
     * The position text doubles as the description; each search differs by position and city list
     * and uses the seven-day publish filter.
     */
    private static SavedJobOfferFilter search(String position, List<Integer> cities) {
        JobOffersFilter filter = new JobOffersFilter(1, 30, null, cities, null, position,
                JobsMode.LOAD_JOBS_BY_SEARCH_FILTER, PublishDateFilter.IN_LAST_SEVEN_DAYS);
        return new SavedJobOfferFilter(0, position, filter);
    }

    /** The steps SearchJobsFragment.saveJobOfferFilter takes for each search. */
    private void save(SavedJobOfferFilter search) throws InterruptedException {
        // The identical search is removed before the insert, so re-saving moves it to the top
        // instead of duplicating it.
        db.deleteIdenticalJobSearches(search);
        db.saveJobSearch(search);
        // The count is taken after the insert, so the eleventh distinct search pushes it to 11 and
        // the oldest row by timestamp is deleted.
        if (db.getTableRowsCount("saved_job_search", TSavedJobSearch.Column.id.name()) > 10) {
            db.deleteOldestTableRow("saved_job_search", TSavedJobSearch.Column.timestamp.name());
        }
        Thread.sleep(2); // distinct timestamps, as searches typed by hand have
    }

    @Test
    public void readJobsAreStoredOnce() {
        db.markJobRead(job(7));
        // A second mark of id 7 adds nothing; ids come back in the order they were first stored.
        db.markJobRead(job(7));
        db.markJobRead(job(9));

        assertEquals(Arrays.asList(7, 9), db.loadReadJobsIds());
    }

    @Test
    public void savedSearchesReplaceIdenticalOnesKeepTenNewestFirst() throws Exception {
        // Eleven distinct searches: the trim after the eleventh drops `posao1`.
        for (int i = 1; i <= 11; i++) {
            save(search("posao" + i, Arrays.asList(i)));
        }
        // Re-saving `posao5` has to make it the newest entry.
        save(search("posao5", Arrays.asList(5)));

        List<SavedJobOfferFilter> searches = db.loadPreviousJobSearches();
        assertEquals(10, searches.size());
        assertEquals("posao5", searches.get(0).getDescription());
        assertEquals("posao11", searches.get(1).getDescription());
        assertEquals("posao3", searches.get(9).getDescription());
        // what a search stored comes back as its filter
        assertEquals(Arrays.asList(5), searches.get(0).getFilter().getCities());
        assertEquals(PublishDateFilter.IN_LAST_SEVEN_DAYS, searches.get(0).getFilter().getPublishDate());
    }
}
