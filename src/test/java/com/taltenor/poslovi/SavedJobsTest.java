/*
 * Robolectric tests of saving and unsaving jobs against the backend `server` that BackendTest
 * provides. The heart on a list row, the heart in the job detail pager and the saved-jobs drawer
 * screen are each tapped, and the test then checks the UI (toast text, the drawable resource a
 * heart was built from, the item counter and the drawer badge) as well as the server's store.
 * State is seeded by writing straight into the demo user's `savedJobs` map and by signing in
 * before launch. A logged-out tap starts LoginActivity for a result, `logIn` finishes that login,
 * and the save goes through without a second tap. Every wait runs through `waitUntil`, which idles
 * the main looper until a condition holds.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.DEMO_EMAIL;
import static com.taltenor.poslovi.TestSupport.logIn;
import static com.taltenor.poslovi.TestSupport.clickMenu;
import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.signIn;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.fragment.job.JobFragment;
import com.taltenor.poslovi.fragment.job.SavedJobsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import backend.Store;

/** Saving jobs from a list row and from the job detail, and the drawer's saved-jobs list. */
@RunWith(RobolectricTestRunner.class)
public class SavedJobsTest extends BackendTest {

    /**
     * The server-side record of the demo account: tests seed its `savedJobs` before launch and
     * read `savedJobIds` afterwards to see what the app really changed.
     */
    private Store.User marko;

    @Before
    public void setUp() throws Exception {
        // Looked up before each test because every test starts with fresh server state.
        marko = server.store().userByEmail(DEMO_EMAIL);
    }

    @Test
    public void aListRowHeartLoggedOutOpensTheLoginThenSavesAndLoggedInUnsaves() {
        // No `signIn` has happened yet, so the app starts logged out and the first heart tap has
        // to go through the login.
        TaltenorMainActivity activity = launch();
        ListView jobs = activity.findViewById(R.id.jobs_list);
        // Kept as an object because the list's adapter is replaced later and positions alone would
        // not prove that the same job is shown.
        JobOffer job = (JobOffer) jobs.getItemAtPosition(0);

        // While logged out, the tap only shows the login toast and starts LoginActivity for a
        // result; `logIn` takes that pending intent from the activity's shadow.
        heartOfRow(jobs, 0).performClick();
        assertEquals(activity.getString(R.string.login_to_save_job), ShadowToast.getTextOfLatestToast());
        logIn(activity);
        waitForToast(activity, R.string.job_successfully_saved);
        assertTrue(server.store().savedJobIds(marko).contains(job.getId()));
        // The heart switches as soon as the save answer comes back, before any reload of the list.
        assertEquals(R.drawable.like_icon_enable, icon(heartOfRow(jobs, 0)));

        // 100 ms after the login the list is loaded again: the server now marks the job saved
        Object before = jobs.getAdapter();
        // Advancing the looper clock by 100 ms lets the delayed reload run; `before` holds the old
        // adapter, so an identity change proves that a new one was set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A child count above zero is also needed so that `heartOfRow` finds a row view to
        // inspect.
        waitUntil("the reloaded list", () -> jobs.getAdapter() != before && jobs.getChildCount() > 0);
        assertEquals(job.getId(), ((JobOffer) jobs.getItemAtPosition(0)).getId());
        assertEquals(R.drawable.like_icon_enable, icon(heartOfRow(jobs, 0)));

        // Now logged in, so the same tap unsaves at once with no login step.
        heartOfRow(jobs, 0).performClick();
        waitForToast(activity, R.string.job_successfully_deleted_from_saved_jobs_list);
        assertFalse(server.store().savedJobIds(marko).contains(job.getId()));
        assertEquals(R.drawable.like_icon_disable, icon(heartOfRow(jobs, 0)));
    }

    @Test
    public void theDetailHeartLoggedOutOpensTheLoginThenSavesAndLoggedInUnsaves() {
        TaltenorMainActivity activity = launch();
        ListView jobs = activity.findViewById(R.id.jobs_list);
        JobOffer job = (JobOffer) jobs.getItemAtPosition(1);
        // Clicking position 1 opens the job pager; `launch` guaranteed that at least two rows are
        // laid out.
        jobs.performItemClick(jobs.getChildAt(1), 1, jobs.getItemIdAtPosition(1));
        waitUntil("the job detail", () -> currentJobFragment(activity) != null);
        View detail = currentJobFragment(activity).getView();
        // The title check confirms that the pager opened on the tapped job and not on one of its
        // neighbours.
        assertEquals(job.getTitle(), ((TextView) detail.findViewById(R.id.job_title)).getText().toString());
        // The same footer view is used for both taps, so `icon(heart)` shows it being updated in
        // place.
        View heart = detail.findViewById(R.id.footer_save_job_button);

        heart.performClick();
        assertEquals(activity.getString(R.string.login_to_save_job), ShadowToast.getTextOfLatestToast());
        logIn(activity);
        waitForToast(activity, R.string.job_successfully_saved);
        assertTrue(server.store().savedJobIds(marko).contains(job.getId()));
        assertEquals(R.drawable.like_icon_enable, icon(heart));

        heart.performClick();
        waitForToast(activity, R.string.job_successfully_deleted_from_saved_jobs_list);
        assertFalse(server.store().savedJobIds(marko).contains(job.getId()));
        assertEquals(R.drawable.like_icon_disable, icon(heart));
    }

    @Test
    public void aRowScrolledAwayBeforeTheAnswerComesSavesTheJobThatWasTapped() {
        // Signed in before launch, so the tap saves directly without a login round trip.
        signIn(marko);
        TaltenorMainActivity activity = launch();
        ListView jobs = activity.findViewById(R.id.jobs_list);
        JobOffer tapped = (JobOffer) jobs.getItemAtPosition(0);
        // The row view itself is kept: the ListView recycles it for other positions while
        // scrolling.
        View row = jobs.getChildAt(0);
        synchronized (server.store()) {  // the answer comes after the scroll
            heartOfRow(jobs, 0).performClick();
            // Scrolls one position at a time, idling 50 ms between steps, until the kept view is
            // rebound to a later position; `getPositionForView` gives -1 for a detached view, so
            // `<= 0` keeps scrolling in that case too.
            for (int i = 1; i < jobs.getCount() && jobs.getPositionForView(row) <= 0; i++) {
                jobs.setSelection(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // Fails if the list is too short to push the tapped row's view onto another job.
            assertTrue(jobs.getPositionForView(row) > 0);  // the row now shows another job
        }
        // The wait starts only after the synchronized block has released the store, so the answer
        // arrives with the row already reused.
        waitForToast(activity, R.string.job_successfully_saved);
        // Collects every adapter item flagged as saved, including items that are off screen.
        List<Integer> saved = new ArrayList<>();
        for (int i = 0; i < jobs.getCount(); i++) {
            if (((JobOffer) jobs.getItemAtPosition(i)).getSaved()) {
                saved.add(((JobOffer) jobs.getItemAtPosition(i)).getId());
            }
        }
        // Exactly the tapped job is saved, so the answer was applied to the job that was tapped
        // and not to whatever the recycled row now shows.
        assertEquals(List.of(tapped.getId()), saved);
        // The recycled row now shows an unsaved job and keeps the disabled heart.
        assertEquals(R.drawable.like_icon_disable, icon(row.findViewById(R.id.save_toggle_button)));
    }

    @Test
    public void theSavedItemListsTheSavedJobsWithTheirCountAndBadgeSortsAndRefreshes() {
        List<Store.Job> valid = validJobs();
        // Three valid jobs are picked; the map values are timestamps set to 0L.
        List<Store.Job> saved = new ArrayList<>(List.of(valid.get(0), valid.get(5), valid.get(10)));
        saved.forEach(job -> marko.savedJobs.put(job.id, 0L));
        signIn(marko);
        TaltenorMainActivity activity = launch();
        ListView list = openSavedJobs(activity);

        // The expected default order is newest published first, with ties going to the larger id
        // because `reversed()` applies to the whole comparator: with equal `published`, id 8 comes
        // before id 3.
        saved.sort(Comparator.comparingLong((Store.Job job) -> job.published).thenComparingInt(job -> job.id).reversed());
        assertEquals(titles(saved), titles(list));
        // The counter lives in the saved-jobs fragment, while the badge is a view in the drawer
        // menu.
        assertEquals("3", counter(activity));
        assertEquals("3", badge(activity).getText().toString());
        assertEquals(View.VISIBLE, badge(activity).getVisibility());

        Object before = list.getAdapter();
        // The sort action flips the order, so the expected list is exactly the reverse of the
        // default.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_sort, 0);
        waitUntil("the jobs sorted", () -> list.getAdapter() != before);
        Collections.reverse(saved);
        assertEquals(titles(saved), titles(list));

        // Written straight into the store, so the app only learns of it through the refresh.
        marko.savedJobs.put(valid.get(1).id, 0L);  // saved meanwhile on another device
        Object sorted = list.getAdapter();
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_refresh, 0);
        waitUntil("the refreshed list", () -> list.getAdapter() != sorted);
        // After the refresh the list, the counter and the badge all report the fourth job.
        assertEquals(4, list.getCount());
        assertEquals("4", counter(activity));
        assertEquals("4", badge(activity).getText().toString());
    }

    @Test
    public void unsavingInTheSavedListRemovesTheJobAndAnEmptyListSaysSo() {
        // A single saved job makes the list empty after one unsave.
        Store.Job job = validJobs().get(2);
        marko.savedJobs.put(job.id, 0L);
        signIn(marko);
        TaltenorMainActivity activity = launch();
        ListView list = openSavedJobs(activity);
        assertEquals(List.of(job.title), titles(list));

        // In the saved list the heart unsaves, and the row is removed rather than just switched
        // off.
        heartOfRow(list, 0).performClick();
        waitUntil("the job removed", () -> list.getCount() == 0);
        assertEquals(activity.getString(R.string.job_successfully_deleted_from_saved_jobs_list), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().savedJobIds(marko).isEmpty());

        // A refresh is done before the empty message, a "0" counter and the hidden badge are
        // expected.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_refresh, 0);
        View empty = activity.getCurrentFragment().getView().findViewById(R.id.no_saved_jobs);
        waitUntil("the empty list", () -> empty.isShown());
        assertEquals(activity.getString(R.string.no_saved_jobs), ((TextView) empty).getText().toString());
        assertEquals("0", counter(activity));
        // At zero the badge is hidden instead of showing "0".
        assertEquals(View.GONE, badge(activity).getVisibility());
    }

    @Test
    public void unsavingTheOnlySavedJobInItsPageThenTurningTheDeviceBackGoesToTheEmptyList() {
        marko.savedJobs.put(validJobs().get(2).id, 0L);
        signIn(marko);
        // The controller is kept so that the activity can be recreated later, as on a
        // configuration change.
        ActivityController<TaltenorMainActivity> controller = Robolectric.buildActivity(TaltenorMainActivity.class, launcherIntent()).setup();
        ListView list = openSavedJobs(controller.get());
        // Opens the detail of the only saved job straight from the saved list.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitUntil("the job detail", () -> currentJobFragment(controller.get()) != null);
        currentJobFragment(controller.get()).getView().findViewById(R.id.footer_save_job_button).performClick();
        waitForToast(controller.get(), R.string.job_successfully_deleted_from_saved_jobs_list);

        // `recreate` gives a new activity instance, so `turned` replaces `controller.get()` from
        // here on.
        TaltenorMainActivity turned = controller.recreate().get();
        // Back from the restored detail has to return to the saved list, which by now is empty.
        turned.onBackPressed();
        waitUntil("the empty list", () -> turned.getCurrentFragment() instanceof SavedJobsFragment
                && turned.getCurrentFragment().getView().findViewById(R.id.no_saved_jobs).isShown());
    }

    static TaltenorMainActivity launch() {
        TaltenorMainActivity activity = Robolectric.buildActivity(TaltenorMainActivity.class, launcherIntent()).setup().get();
        // Waits for more than one laid-out row because tests read and click positions 0 and 1.
        waitUntil("the latest jobs", () -> activity.findViewById(R.id.jobs_list) != null
                && ((ListView) activity.findViewById(R.id.jobs_list)).getChildCount() > 1);
        return activity;
    }

    /** The job page the pager shows. */
    static JobFragment currentJobFragment(TaltenorMainActivity activity) {
        // The current fragment is expected to be the pager, and its JobFragment pages are child
        // fragments.
        Fragment pager = activity.getCurrentFragment();
        if (pager == null || !pager.isAdded()) {
            return null;
        }
        for (Fragment page : pager.getChildFragmentManager().getFragments()) {
            // The pager keeps neighbouring pages alive, so the page whose menu is visible is taken
            // as the one shown; the method returns null until that page has a view.
            if (page instanceof JobFragment && page.isMenuVisible() && page.getView() != null) {
                return (JobFragment) page;
            }
        }
        return null;
    }

    private ListView openSavedJobs(TaltenorMainActivity activity) {
        clickMenu(activity, R.string.saved);
        waitUntil("the saved jobs", () -> activity.getCurrentFragment() instanceof SavedJobsFragment
                && activity.getCurrentFragment().getView().findViewById(R.id.fragment_content).isShown());
        return activity.getCurrentFragment().getView().findViewById(R.id.jobs_list);
    }

    private List<Store.Job> validJobs() {
        // Epoch seconds, the unit `isValid` is called with here and elsewhere in these tests.
        long now = System.currentTimeMillis() / 1000;
        return server.store().jobs().stream().filter(job -> job.isValid(now)).collect(Collectors.toList());
    }

    private static void waitForToast(Activity activity, int text) {
        // Only the latest toast is compared, so waiting for the same text twice in a row passes at
        // once.
        waitUntil(activity.getString(text), () -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static List<String> titles(List<Store.Job> jobs) {
        return jobs.stream().map(job -> job.title).collect(Collectors.toList());
    }

    /**
     * Reads the adapter items rather than the row views, so jobs that are off screen are included.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((JobOffer) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    private static View heartOfRow(ListView list, int position) {
        // Turns the adapter position into a child index; this works only while that row is on
        // screen.
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.save_toggle_button);
    }

    private static int icon(View image) {
        // Robolectric's shadow drawable records the resource id it was created from, which is
        // compared with `R.drawable` constants.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static String counter(TaltenorMainActivity activity) {
        return ((TextView) activity.getCurrentFragment().getView().findViewById(R.id.item_counter)).getText().toString();
    }

    private static TextView badge(Activity activity) {
        // The badge is found by its tag inside the drawer's menu list.
        return activity.findViewById(R.id.menu_list).findViewWithTag("SAVED_JOBS_BADGE_TAG");
    }
}
