/*
 * Starts the main activity the way the launcher does, while logged out, and compares what it shows
 * with values worked out from the server's store. The latest-jobs counter has to equal the number
 * of valid jobs published in the last day. The first row has to show the newest job's title,
 * employer, city and deadline text. The drawer has to list exactly three items.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.visibleTexts;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.taltenor.poslovi.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class TaltenorMainActivityTest extends BackendTest {

    @Test
    public void launchedFromTheIconShowsTheLatestJobsAndTheLoggedOutMenu() {
        TaltenorMainActivity activity = Robolectric.buildActivity(TaltenorMainActivity.class, launcherIntent()).setup().get();
        // The wait ends once the counter has text, which is shown only after the jobs have loaded.
        waitUntil("the latest jobs", () -> activity.findViewById(R.id.item_counter) != null
                && ((TextView) activity.findViewById(R.id.item_counter)).getText().length() > 0);

        // Epoch seconds; `published` and `expiry` are compared in the same unit.
        long now = System.currentTimeMillis() / 1000;
        // Valid jobs published within the last 86400 seconds, newest first, as the screen lists
        // them.
        List<Store.Job> lastDay = server.store().jobs().stream()
                .filter(job -> job.isValid(now) && job.published > now - 24 * 3600)
                .sorted(Comparator.comparingLong((Store.Job job) -> job.published).reversed())
                .collect(Collectors.toList());
        Store.Job newest = lastDay.get(0);
        assertEquals(String.valueOf(lastDay.size()), ((TextView) activity.findViewById(R.id.item_counter)).getText().toString());
        ListView jobs = activity.findViewById(R.id.jobs_list);
        // Row 0 is built fresh through the adapter; the test reads title first, employer second
        // and the deadline last.
        List<String> firstRow = visibleTexts(jobs.getAdapter().getView(0, null, jobs));
        assertEquals(newest.title, firstRow.get(0));
        assertEquals(server.store().employer(newest.employerId).name(), firstRow.get(1));
        assertTrue(firstRow.toString(), firstRow.contains(server.store().cities().stream()
                .filter(city -> city.id() == newest.cityId).findFirst().get().name()));
        // Deadline text: an expiry of 0 shows the until-filled string; under 172800 s left shows
        // the expires string (for example 100000 s left); otherwise the date is shown, after
        // converting seconds to milliseconds for `Util.getDate`.
        String deadline = newest.expiry == 0 ? activity.getString(R.string.until_position_is_filled)
                : newest.expiry - now < 2 * 24 * 3600 ? activity.getString(R.string.expires)
                : Util.getDate(newest.expiry * 1000);
        assertEquals(deadline, firstRow.get(firstRow.size() - 1));

        // The logged-out drawer has exactly these three items in this order.
        assertEquals(Arrays.asList(activity.getString(R.string.job_offers), activity.getString(R.string.companies),
                activity.getString(R.string.information)), visibleTexts(activity.findViewById(R.id.menu_list)));
    }
}
