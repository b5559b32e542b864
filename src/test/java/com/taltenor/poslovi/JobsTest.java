/*
 * Robolectric tests of the jobs screens, run against the backend server from BackendTest. They
 * cover the home list, paging and sorting, the search screen and its saved searches, the job
 * pager, sharing and PDF offers, links, notification extras and the test-mode switch. Expected
 * results are computed from the server's Store by jobIds, which keeps only jobs valid now and
 * orders them by publish time and id; they are compared with the JobOffer ids the list adapter
 * holds. All waiting goes through await, which moves the main looper's clock 50 ms between checks
 * so delayed posts and layout passes run. Saved searches are written straight to
 * DatabaseOpenHelper before launch. Some tests hold the Store's lock so the server's answer waits
 * while a UI step is checked.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.DEMO_EMAIL;
import static com.taltenor.poslovi.TestSupport.launch;
import static com.taltenor.poslovi.TestSupport.context;
import static com.taltenor.poslovi.TestSupport.launcherIntent;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.dialog.SearchFilterListDialog;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;
import com.taltenor.poslovi.fragment.company.CompanyFragment;
import com.taltenor.poslovi.fragment.job.JobFragment;
import com.taltenor.poslovi.fragment.job.JobsAdapter;
import com.taltenor.poslovi.fragment.job.JobsFragment;
import com.taltenor.poslovi.fragment.job.JobsMode;
import com.taltenor.poslovi.fragment.job.JobsPagerFragment;
import com.taltenor.poslovi.fragment.job.SearchJobsFragment;
import com.taltenor.poslovi.fragment.jobapplications.JobApplicationsFragment;
import com.taltenor.poslovi.services.authentication.HttpBasicAuthentication;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.util.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import backend.BackendServer;
import backend.Store;

/** Jobs: home, paging, sorting, search, previous searches, the job pager, sharing, links. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends BackendTest {

    /**
     * The tests expect this link to list the jobs with cityId 1, 30 to a page.
     */
    private static final String BEOGRAD = "https://jobs.example/oglasi-za-posao-beograd";

    // ------------------------------------------------------------------ home (item 1)

    @Test
    public void iconLaunchShowsTheJobsOfTheNewestPreviousSearch() throws Exception {
        saveSearch("Novi Sad", filter(List.of(2), null));
        // Beograd is saved last, so it is the newest search, and that is the one an icon launch
        // should show.
        saveSearch("Beograd", filter(List.of(1), null));

        TaltenorMainActivity activity = launch(launcherIntent());
        ListView list = jobsList(activity);

        List<Integer> beograd = jobIds(job -> job.cityId == 1, false);
        // Only the first page of 30 is listed, while the counter shows the full number of matches.
        assertEquals(beograd.subList(0, 30), ids(list));
        assertEquals(activity.getString(R.string.search_results_by_last_saved_search) + ": Beograd", text(activity, R.id.title));
        assertEquals(String.valueOf(beograd.size()), text(activity, R.id.item_counter));
    }

    @Test
    public void latestJobsAreTitledByTheWindowTheServerReports() {
        long now = System.currentTimeMillis() / 1000;
        // Every job from the last 24 hours is moved back to 30 hours ago. No job is then from
        // today, and the server falls back to its two-day window; 30 hours is within that window,
        // so these jobs still appear.
        server.store().jobs().stream().filter(job -> job.published > now - 24 * 3600).forEach(job -> job.published = now - 30 * 3600);

        TaltenorMainActivity activity = launch(launcherIntent());
        ListView list = jobsList(activity);

        List<Integer> twoDays = jobIds(job -> job.published > now - 2 * 24 * 3600, false);
        // The whole list is compared, so every job of the last 48 hours is expected on the first
        // page.
        assertEquals(twoDays, ids(list));
        assertEquals(activity.getString(R.string.last_two_days_offers), text(activity, R.id.title));
        assertEquals(String.valueOf(twoDays.size()), text(activity, R.id.item_counter));
    }

    @Test
    public void offlineTheNoInternetDialogShowsAndTheJobsComeWhenBackOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ActivityController<TaltenorMainActivity> controller = Robolectric.buildActivity(TaltenorMainActivity.class, launcherIntent()).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context().getString(R.string.dialog_no_internet_title), shadowOf(dialog).getTitle().toString());
        // While offline, no fragment is shown behind the dialog.
        assertNull(controller.get().getCurrentFragment());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Pausing and resuming makes the activity check the connection again; the dialog then
        // closes and the jobs load.
        controller.pause().resume();
        assertFalse(dialog.isShowing());
        assertFalse(ids(jobsList(controller.get())).isEmpty());
    }

    // ------------------------------------------------------------------ paging and sorting (items 2, 3)

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndATapOnThePendingRowDoesNothing() {
        TaltenorMainActivity activity = launch(link(BEOGRAD));
        ListView list = jobsList(activity);
        // Thirty jobs plus the pending row.
        assertEquals(31, list.getCount()); // 30 jobs and the pending row

        synchronized (server.store()) { // the next page can't arrive while the pending row is tapped
            // tap reads the pending row's child view, so the row must be scrolled into view first.
            scrollToEnd(list);
            tap(list, 30);
            // One second of looper time lets any delayed click handling run; the screen must still
            // be the list.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(activity.getCurrentFragment() instanceof JobsFragment);
        }
        // 45 is the first 30 plus the 15 Beograd jobs that remain. No pending row is left, so
        // these are all the Beograd jobs.
        await("the next page", () -> list.getCount() == 45);
        assertEquals(jobIds(job -> job.cityId == 1, false), ids(list));
    }

    @Test
    public void theSortItemAlternatesAscendingAndDescendingFromTheFirstPage() {
        TaltenorMainActivity activity = launch(link(BEOGRAD));
        ListView list = jobsList(activity);
        // The list is first grown to 45 so the next step can show that sorting starts again from
        // page one.
        scrollToEnd(list);
        await("the next page", () -> list.getCount() == 45);

        List<Integer> oldestFirst = jobIds(job -> job.cityId == 1, true);
        // The sort item reverses the order and reloads from the first page, which leaves 30 rows
        // where there were 45.
        toolbarItem(activity, R.id.action_sort);
        // The wait ends when the first row matches the new order's first job.
        await("oldest first", () -> ids(jobsList(activity)).get(0).equals(oldestFirst.get(0)));
        assertEquals(oldestFirst.subList(0, 30), ids(jobsList(activity)));

        List<Integer> newestFirst = jobIds(job -> job.cityId == 1, false);
        toolbarItem(activity, R.id.action_sort);
        await("newest first", () -> ids(jobsList(activity)).get(0).equals(newestFirst.get(0)));
        assertEquals(newestFirst.subList(0, 30), ids(jobsList(activity)));
    }

    // ------------------------------------------------------------------ search (item 4)

    @Test
    public void theSearchScreenPickersFilterTheJobsTheSearchButtonOpens() {
        TaltenorMainActivity activity = openSearchScreen();
        // The employer and category pickers are opened and closed. The city picker is left open so
        // a city can be picked in it.
        assertEquals(activity.getString(R.string.select_employer), pickerTitle(activity, R.id.select_employer_view, true));
        assertEquals(activity.getString(R.string.select_category), pickerTitle(activity, R.id.select_category_view, true));
        assertEquals(activity.getString(R.string.select_city_town), pickerTitle(activity, R.id.select_city_view, false));

        SearchFilterListDialog<?> cities = (SearchFilterListDialog<?>) ShadowDialog.getLatestDialog();
        RecyclerView options = cities.findViewById(R.id.filtered_list);
        // The options are bound in the background, so the wait ends once the RecyclerView has laid
        // out rows.
        await("the city options", () -> options.getChildCount() > 0);
        // Only laid-out rows are searched, so Beograd has to be among them.
        for (int i = 0; i < options.getChildCount(); i++) {
            CheckBox option = options.getChildAt(i).findViewById(R.id.optionItem);
            if (option.getText().toString().equals("Beograd")) {
                option.performClick();
            }
        }
        cities.getOkButton().performClick();
        assertEquals("Beograd", text(activity, R.id.select_city_label));

        activity.getCurrentFragment().getView().findViewById(R.id.select_job_publish_date).performClick();
        // Item 4 of the publish-date list is expected to set the seven-day period, as the label
        // check shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        String sevenDays = activity.getString(R.string.in_last_seven_days);
        assertEquals(sevenDays, text(activity, R.id.select_job_publish_date_label));

        search(activity, "programer");
        ListView list = jobsList(activity);
        long now = System.currentTimeMillis() / 1000;
        // Matches city 1, titles containing the position (case-insensitive) and jobs published
        // within seven days.
        List<Integer> expected = jobIds(job -> job.cityId == 1 && job.title.toLowerCase().contains("programer")
                && job.published > now - 7 * 24 * 3600, false);
        // Guards against an empty result, which would make the equality check prove nothing.
        assertFalse(expected.isEmpty());
        assertEquals(expected, ids(list));
        // The title joins position, city and period with slashes.
        assertEquals("programer / Beograd / " + sevenDays, text(activity, R.id.title));
    }

    @Test
    public void aSearchWithoutResultsSaysSoAndStaysOnTheSearchScreen() {
        TaltenorMainActivity activity = openSearchScreen();
        activity.getCurrentFragment().getView().<TextView>findViewById(R.id.position_edit_text).setText("podvodni zavarivač");
        activity.getCurrentFragment().getView().findViewById(R.id.search_button).performClick();
        // After a search with no results the search screen stays and a toast says so.
        await("the search screen again", () -> activity.getCurrentFragment() instanceof SearchJobsFragment
                && activity.getString(R.string.no_results_for_this_search).equals(ShadowToast.getTextOfLatestToast()));
    }

    // ------------------------------------------------------------------ previous searches (item 5)

    @Test
    public void searchesAreSavedIdenticalOnesReplacedAndTenKept() throws Exception {
        // Cities 2 to 10 give nine searches and Beograd a tenth, which fills the ten kept.
        for (int city = 2; city <= 10; city++) {
            saveSearch("Grad " + city, filter(List.of(city), null));
        }
        saveSearch("Beograd", filter(List.of(1), null));
        TaltenorMainActivity activity = openSearchScreen();
        assertEquals("Beograd", previousSearches(activity).get(0));
        assertEquals(10, previousSearches(activity).size());

        // Searching the same position twice: the first save drops the oldest search (Grad 2) to
        // stay at ten. The second save replaces the identical first entry instead of adding one.
        // Either way the count stays at 10.
        for (int time = 0; time < 2; time++) {
            search(activity, "programer");
            jobsList(activity);
            // Going back to the search screen makes it reload the saved searches.
            activity.onBackPressed();
            await("the search screen", () -> activity.getCurrentFragment() instanceof SearchJobsFragment
                    && previousSearches(activity).size() == 10 && previousSearches(activity).get(0).equals("programer"));
        }
        // Expected: programer, Beograd, then Grad 10 down to Grad 3, which is 2 + 8 = 10 entries.
        List<String> expected = new ArrayList<>(List.of("programer", "Beograd"));
        for (int city = 10; city >= 3; city--) {
            expected.add("Grad " + city);
        }
        assertEquals(expected, previousSearches(activity));
        assertEquals("10", text(activity, R.id.item_counter));
        // The database holds the same order as the screen.
        assertEquals(expected, new DatabaseOpenHelper(context()).loadPreviousJobSearches().stream()
                .map(SavedJobOfferFilter::getDescription).collect(Collectors.toList()));
    }

    @Test
    public void aPreviousSearchOpensAgainOnTapAndCanBeDeleted() throws Exception {
        saveSearch("Novi Sad", filter(List.of(2), null));
        saveSearch("Beograd", filter(List.of(1), null));
        TaltenorMainActivity activity = openSearchScreen();

        ListView searches = activity.findViewById(R.id.previous_job_searches_list_view);
        // Position 1 is Novi Sad, because it was saved before Beograd.
        searches.performItemClick(searches.getAdapter().getView(1, null, searches), 1, 0);
        assertEquals(jobIds(job -> job.cityId == 2, false), ids(jobsList(activity)));
        assertEquals("Novi Sad", text(activity, R.id.title));

        activity.onBackPressed();
        await("the search screen", () -> previousSearches(activity).size() == 2);
        ListView shown = activity.findViewById(R.id.previous_job_searches_list_view);
        // Row 0 is the newest search, Beograd, so deleting it leaves Novi Sad.
        shown.getAdapter().getView(0, null, shown).findViewById(R.id.delete_previous_search_button).performClick();
        assertEquals(List.of("Novi Sad"), previousSearches(activity));
        assertEquals("1", text(activity, R.id.item_counter));
        shown.getAdapter().getView(0, null, shown).findViewById(R.id.delete_previous_search_button).performClick();
        // With no saved search left, the whole panel is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.previous_searches_panel).getVisibility());
        assertTrue(new DatabaseOpenHelper(context()).loadPreviousJobSearches().isEmpty());
    }

    // ------------------------------------------------------------------ the job pager (items 6-8)

    @Test
    public void aTappedJobOpensInThePagerEachPageShownIsMarkedReadAndTheLastPageLoadsMore() {
        TaltenorMainActivity activity = launch(link(BEOGRAD));
        ListView list = jobsList(activity);
        List<Integer> beograd = jobIds(job -> job.cityId == 1, false);
        // Row 28 is the second-to-last job of the first page of 30.
        list.performItemClick(list.getAdapter().getView(28, null, list), 28, 0);

        JobFragment page = shownJob(activity, beograd.get(28));
        View view = page.getView();
        Store.Job job = server.store().job(beograd.get(28));
        assertEquals(job.title, ((TextView) view.findViewById(R.id.job_title)).getText().toString());
        assertEquals(server.store().employer(job.employerId).name(), ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals(server.baseUrl() + "pages/oglas/" + job.id, shadowOf((WebView) view.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.findViewById(R.id.apply_button).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.footer_save_job_button).getVisibility());

        ViewPager pager = activity.getCurrentFragment().getView().findViewById(R.id.pager);
        // Item 29 is the last of the 30 loaded jobs. Moving there asks for more jobs and shows the
        // loading toast.
        pager.setCurrentItem(29);
        assertEquals(activity.getString(R.string.loading_more_jobs), ShadowToast.getTextOfLatestToast());
        await("the next page in the pager", () -> pager.getAdapter().getCount() == 45);
        // Each page that becomes current counts as exactly one view on the server.
        await("both pages marked read", () -> server.store().jobViews(beograd.get(28)) == 1 && server.store().jobViews(beograd.get(29)) == 1);
        // Those jobs are also stored locally as read.
        assertTrue(new DatabaseOpenHelper(context()).loadReadJobsIds().containsAll(beograd.subList(28, 30)));

        activity.onBackPressed();
        ListView back = jobsList(activity);
        int read = ContextCompat.getColor(activity, R.color.job_name_read_color);
        int unread = ContextCompat.getColor(activity, R.color.job_name_unread_color);
        assertEquals(read, jobNameColor(back, 28));
        assertEquals(read, jobNameColor(back, 29));
        // Job 27 never became the current page, so it keeps the unread color.
        assertEquals(unread, jobNameColor(back, 27));
    }

    @Test
    public void aNextPageThatFailsToLoadIsAskedForAgainOnTheNextTry() throws Exception {
        TaltenorMainActivity activity = launch(link(BEOGRAD));
        ListView list = jobsList(activity);
        list.performItemClick(list.getAdapter().getView(28, null, list), 28, 0);
        shownJob(activity, jobIds(job -> job.cityId == 1, false).get(28));
        ViewPager pager = activity.getCurrentFragment().getView().findViewById(R.id.pager);
        // The adapter is a private field; its filter holds the page number of the next request.
        JobsAdapter jobs = ReflectionHelpers.getField(activity.getCurrentFragment(), "jobsAdapter");
        // The port is kept so the server can be restarted where the app still points.
        int port = server.port();
        server.stop();
        pager.setCurrentItem(29);
        // A page number of 1 after the failed request means the failed page was not counted as
        // loaded.
        await("the failed request", () -> jobs.getFilter().getPage() == 1);

        server = BackendServer.start(port);
        // Leaving the last page and coming back to it is the next try, which must ask for the same
        // page again.
        pager.setCurrentItem(28);
        pager.setCurrentItem(29);
        await("the next page in the pager", () -> pager.getAdapter().getCount() == 45);
    }

    @Test
    public void theShareButtonSendsTheJobsShareLinkThroughTheChooser() {
        // The newest valid job.
        Store.Job job = server.store().job(jobIds(j -> true, false).get(0));
        TaltenorMainActivity activity = launch(link("https://jobs.example/oglas/posao/" + job.id));
        shownJob(activity, job.id).getView().findViewById(R.id.custom_share_button).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(job.title, send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text is the short link built from the job's shortKey.
        assertEquals("https://poslo.vi/" + job.shortKey, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theDesignLinkInAJobPageOpensTheDesignedPdfOfferInAPdfApp() {
        // Uses the first job with type 2 that is valid now.
        Store.Job job = server.store().jobs().stream().filter(j -> j.type == 2 && j.isValid(System.currentTimeMillis() / 1000)).findFirst().get();
        TaltenorMainActivity activity = launch(link("https://jobs.example/oglas/posao/" + job.id));
        WebView page = shownJob(activity, job.id).getView().findViewById(R.id.web_view);

        String design = server.baseUrl() + "v5/job_offers/" + job.id + "/design";
        // The web view intercepts the design link and starts FullScreenActivity with type 2
        // instead of loading the link.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, design));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("type", 0));

        // a PDF goes to an app that shows PDFs, and the full screen closes
        FullScreenActivity fullScreen = Robolectric.buildActivity(FullScreenActivity.class, started).setup().get();
        Intent view = shadowOf(fullScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(design), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue(fullScreen.isFinishing());

        // with no such app the screen says so, and closes once that is read
        shadowOf((Application) context()).checkActivities(true);
        // With checkActivities on, no app can open the PDF, so a message shows and the screen
        // stays open until the message is confirmed.
        FullScreenActivity noViewer = Robolectric.buildActivity(FullScreenActivity.class, started).setup().get();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(noViewer.getString(R.string.my_application_cannot_open_file_error), shadowOf(message).getMessage().toString());
        assertFalse(noViewer.isFinishing());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's dismissal is posted, so the looper runs it before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noViewer.isFinishing());

        // a link that no app opens leaves the job page as it is
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nepoznato://adresa"));
    }

    // ------------------------------------------------------------------ links (item 9)

    @Test
    public void aJobLinkAndAShortJobLinkOpenThatJob() {
        Store.Job job = server.store().job(jobIds(j -> true, false).get(3));
        WebView page = null;
        // The full link by id and the short link by shortKey must both show the same job. page
        // keeps the last link's web view for the checks below.
        for (String url : List.of("https://jobs.example/oglas/posao/" + job.id, "https://poslo.vi/" + job.shortKey)) {
            TaltenorMainActivity activity = launch(link(url));
            View view = shownJob(activity, job.id).getView();
            page = view.findViewById(R.id.web_view);
            assertEquals(job.title, ((TextView) view.findViewById(R.id.job_title)).getText().toString());
            assertEquals(server.baseUrl() + "pages/oglas/" + job.id, shadowOf(page).getLastLoadedUrl());
        }

        // the page's login is answered for the app's own host only, not for a host the page embeds
        List<String> answers = new ArrayList<>();
        for (String host : List.of("127.0.0.1", "media.example")) {
            shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, new HttpAuthHandler() {
                @Override
                public void proceed(String username, String password) {
                    answers.add(host + " " + username);
                }

                @Override
                public void cancel() {
                    answers.add(host + " cancelled");
                }
            }, host, "ws");
        }
        assertEquals(List.of("127.0.0.1 " + HttpBasicAuthentication.username, "media.example cancelled"), answers);

        // a link whose job is still loading when the screen is made again (the device turned) opens that job
        ActivityController<TaltenorMainActivity> turned;
        // Holding the store's lock keeps the job from loading until the activity has been
        // recreated, so the link must survive the recreation.
        synchronized (server.store()) {
            turned = Robolectric.buildActivity(TaltenorMainActivity.class, link("https://jobs.example/oglas/posao/" + job.id)).setup().recreate();
        }
        assertEquals(job.title, ((TextView) shownJob(turned.get(), job.id).getView().findViewById(R.id.job_title)).getText().toString());
    }

    @Test
    public void aJobsSearchLinkSearchesItsPositionInItsCity() {
        TaltenorMainActivity activity = launch(link("https://jobs.example/oglasi-za-posao-novi-sad/programer"));
        // The link's last two parts name the city and the position; the expected jobs are those of
        // city 2 whose titles contain the position.
        List<Integer> expected = jobIds(job -> job.cityId == 2 && job.title.toLowerCase().contains("programer"), false);
        assertFalse(expected.isEmpty());
        assertEquals(expected, ids(jobsList(activity)));
        // The title is the city written lowercase with a space.
        assertEquals("novi sad", text(activity, R.id.title));
    }

    @Test
    public void anEmployerLinkOrItsShortLinkOpensThatCompanyAndTheApplicationsLinkMyApplications() {
        Store.Employer employer = server.store().employers().get(2);
        // The full employer link, plus the short link over both http and https.
        for (String url : List.of("https://jobs.example/poslodavac/poslodavac/" + employer.id(),
                "http://short.example/" + employer.shortKey(), "https://short.example/" + employer.shortKey())) {
            TaltenorMainActivity activity = launch(link(url));
            // The wait ends once the company page has loaded a real URL, not about:blank.
            await("the company page", () -> activity.getCurrentFragment() instanceof CompanyFragment
                    && shadowOf((WebView) activity.findViewById(R.id.fragment_content)).getLastLoadedUrl() != null
                    && !"about:blank".equals(shadowOf((WebView) activity.findViewById(R.id.fragment_content)).getLastLoadedUrl()));
            assertEquals(server.baseUrl() + "pages/poslodavac/" + employer.id(),
                    shadowOf((WebView) activity.findViewById(R.id.fragment_content)).getLastLoadedUrl());
        }

        Store.User user = server.store().userByEmail(DEMO_EMAIL);
        // Signing in comes first, because the applications link needs a signed-in user.
        TestSupport.signIn(user);
        TaltenorMainActivity applications = launch(link("https://jobs.example/moje-prijave"));
        await("my applications", () -> applications.getCurrentFragment() instanceof JobApplicationsFragment
                && applications.findViewById(R.id.job_applications_list).isShown());
        // The counter shows all of the user's applications.
        assertEquals(String.valueOf(server.store().applications(user).size()), text(applications, R.id.item_counter));
    }

    // ------------------------------------------------------------------ notifications and test mode (items 10, 11)

    @Test
    public void aNotificationsFilterOrSettingsOpenTheMatchingJobs() {
        Intent byFilter = new Intent(context(), TaltenorMainActivity.class)
                .putExtra("filter", new SavedJobOfferFilter(-1, "Novi Sad", filter(List.of(2), null)));
        TaltenorMainActivity activity = launch(byFilter);
        assertEquals(jobIds(job -> job.cityId == 2, false), ids(jobsList(activity)));
        assertEquals("Novi Sad", text(activity, R.id.title));

        Intent bySettings = new Intent(context(), TaltenorMainActivity.class)
                .putExtra("settings", "{\"cities\":[1],\"notifications\":1}").putExtra("search_title", "Danas u Beogradu");
        TaltenorMainActivity settings = launch(bySettings);
        long now = System.currentTimeMillis() / 1000;
        assertEquals(jobIds(job -> job.cityId == 1 && job.published > now - 24 * 3600, false), ids(jobsList(settings)));
        assertEquals("Danas u Beogradu", text(settings, R.id.title));
    }

    @Test
    public void testModeExtrasSwitchTheBaseUrlAndSaySo() {
        // The stored base URL starts different from the server's, so jobs appear only if the
        // endpoint extra is taken.
        PreferencesManager.getInstance(context()).setStringValue("BaseUrl", "http://127.0.0.1:9/ws/");
        Intent intent = launcherIntent().putExtra("type", "test").putExtra("status", "true").putExtra("endpoint", server.baseUrl());
        TaltenorMainActivity activity = launch(intent);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uspesno ste ukljucili test mod!", shadowOf(dialog).getTitle().toString());
        assertEquals(server.baseUrl(), shadowOf(dialog).getMessage().toString());
        assertFalse(ids(jobsList(activity)).isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null); // so that the address switched to is not called
        // Turning test mode off should show a dialog whose message is the base URL then stored.
        launch(launcherIntent().putExtra("type", "test").putExtra("status", "false"));
        // Several dialogs may be showing, so the one with the switched-off title is picked from
        // all shown dialogs.
        AlertDialog off = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog
                && "Uspesno ste iskljucili test mod!".equals(shadowOf((AlertDialog) shown).getTitle().toString())).findFirst().get();
        String baseUrl = PreferencesManager.getInstance(context()).getStringValue("BaseUrl", "");
        assertEquals(baseUrl, shadowOf(off).getMessage().toString());
        // The base URL restored on switching off is not the test server's.
        assertFalse(baseUrl.equals(server.baseUrl()));

        // Switching on again with an outside endpoint leaves the stored base URL unchanged.
        launch(launcherIntent().putExtra("type", "test").putExtra("status", "true").putExtra("endpoint", "https://elsewhere.example/ws/"));
        assertEquals(baseUrl, PreferencesManager.getInstance(context()).getStringValue("BaseUrl", ""));
    }

    // ------------------------------------------------------------------ helpers

    private static Intent link(String url) {
        // setClass sends the link straight to the main activity, with no intent resolution.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(context(), TaltenorMainActivity.class);
    }

    /** Idles the main looper with its clock running (layout passes, delayed clicks) until the condition holds. */
    private static void await(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // Time moves forward before every check, so posts that are due later are reached.
            settle();
            return condition.getAsBoolean();
        });
    }

    private static void settle() {
        // idleFor advances the looper clock and runs what falls due, unlike a plain idle, which
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static JobOffersFilter filter(List<Integer> cities, String position) {
        // A filter in search-filter mode that sets only cities and position among its variable
        // arguments.
        return new JobOffersFilter(1, 30, null, cities, null, position, JobsMode.LOAD_JOBS_BY_SEARCH_FILTER, null);
    }

    /** Stores a search the way the search screen does. */
    private static void saveSearch(String description, JobOffersFilter filter) throws InterruptedException {
        // A new helper is opened and closed for each save, so nothing stays open into the launch.
        DatabaseOpenHelper db = new DatabaseOpenHelper(context());
        db.saveJobSearch(new SavedJobOfferFilter(0, description, filter));
        db.close();
        Thread.sleep(3); // searches are told apart by their time
    }

    /** Ids of the valid jobs the predicate picks, by publish time. */
    private List<Integer> jobIds(Predicate<Store.Job> predicate, boolean oldestFirst) {
        long now = System.currentTimeMillis() / 1000;
        // Ties in publish time are broken by id. reversed() flips both keys, so newest-first puts
        // higher ids first on ties.
        Comparator<Store.Job> byTime = Comparator.comparingLong((Store.Job job) -> job.published).thenComparingInt(job -> job.id);
        return server.store().jobs().stream().filter(job -> job.isValid(now) && predicate.test(job))
                .sorted(oldestFirst ? byTime : byTime.reversed()).map(job -> job.id).collect(Collectors.toList());
    }

    /** The shown jobs list once it holds jobs. */
    private static ListView jobsList(TaltenorMainActivity activity) {
        // Both the fragment type and a non-empty, shown list are required, since the list may
        // exist before its rows arrive.
        await("the jobs list", () -> activity.getCurrentFragment() instanceof JobsFragment && activity.getCurrentFragment().getView() != null
                && ((ListView) activity.getCurrentFragment().getView().findViewById(R.id.jobs_list)).isShown()
                && ((ListView) activity.getCurrentFragment().getView().findViewById(R.id.jobs_list)).getCount() > 0);
        return activity.getCurrentFragment().getView().findViewById(R.id.jobs_list);
    }

    private static List<Integer> ids(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The pending row has no item and is skipped, so only jobs are counted.
            if (list.getAdapter().getItem(i) != null) {
                ids.add(((JobOffer) list.getAdapter().getItem(i)).getId());
            }
        }
        return ids;
    }

    private static int jobNameColor(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.job_name)).getCurrentTextColor();
    }

    private static String text(TaltenorMainActivity activity, int id) {
        return ((TextView) activity.getCurrentFragment().getView().findViewById(id)).getText().toString();
    }

    /** Scrolls the list as a finger would until its last row shows. */
    private static void scrollToEnd(ListView list) {
        // At most 100 half-height scrolls; the loop stops once the adapter's last position is
        // visible.
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
    }

    /** A finger's tap on a shown row. */
    private static void tap(ListView list, int position) {
        // Child views are indexed from the first visible position, not from the adapter's start.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int y = (row.getTop() + row.getBottom()) / 2;
        long time = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart, at x 10 and the row's vertical middle.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private static void toolbarItem(TaltenorMainActivity activity, int id) {
        // The toolbar menu may be built after the screen shows, so the item is waited for.
        await("the toolbar item", () -> activity.getToolbar().getMenu().findItem(id) != null);
        activity.getToolbar().getMenu().performIdentifierAction(id, 0);
    }

    /** The home screen, then the search screen from the toolbar, once its filter values are in. */
    private TaltenorMainActivity openSearchScreen() {
        TaltenorMainActivity activity = launch(launcherIntent());
        // The home list is waited for first, so the toolbar carries the search item.
        jobsList(activity);
        toolbarItem(activity, R.id.action_search);
        await("the search screen", () -> activity.getCurrentFragment() instanceof SearchJobsFragment
                && activity.findViewById(R.id.search_button).isShown());
        return activity;
    }

    private static void search(TaltenorMainActivity activity, String position) {
        View screen = activity.getCurrentFragment().getView();
        ((TextView) screen.findViewById(R.id.position_edit_text)).setText(position);
        screen.findViewById(R.id.search_button).performClick();
    }

    /** Opens a picker and reads its title; closes it again unless asked to keep it open. */
    private static String pickerTitle(TaltenorMainActivity activity, int picker, boolean close) {
        activity.getCurrentFragment().getView().findViewById(picker).performClick();
        settle();
        // The picker just opened is the latest dialog.
        SearchFilterListDialog<?> dialog = (SearchFilterListDialog<?>) ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
        if (close) {
            dialog.dismiss();
        }
        return title;
    }

    private static List<String> previousSearches(TaltenorMainActivity activity) {
        View panel = activity.findViewById(R.id.previous_searches_panel);
        ListView list = activity.findViewById(R.id.previous_job_searches_list_view);
        List<String> shown = new ArrayList<>();
        // Gives an empty list while the panel is hidden or has no adapter; each title comes from a
        // freshly built row.
        for (int i = 0; panel.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.previous_search_title)).getText().toString());
        }
        return shown;
    }

    /** The job page the pager or a link shows, once it shows the given job. */
    private static JobFragment shownJob(TaltenorMainActivity activity, int jobId) {
        // A one-element array carries the found fragment out of the lambda.
        JobFragment[] shown = new JobFragment[1];
        await("job " + jobId, () -> {
            Fragment current = activity.getCurrentFragment();
            // For the pager, its child fragments are searched; a link shows the job fragment
            // itself.
            List<Fragment> candidates = current instanceof JobsPagerFragment
                    ? current.getChildFragmentManager().getFragments() : Arrays.asList(current);
            for (Fragment fragment : candidates) {
                // isMenuVisible marks the pager's current page, since the neighbouring pages the
                // pager keeps have it turned off.
                if (fragment instanceof JobFragment && fragment.isMenuVisible() && fragment.getView() != null) {
                    WebView page = fragment.getView().findViewById(R.id.web_view);
                    String url = shadowOf(page).getLastLoadedUrl();
                    // The page URL ends in the job id, which identifies which job the fragment
                    // shows.
                    if (url != null && url.endsWith("/" + jobId)) {
                        shown[0] = (JobFragment) fragment;
                        return true;
                    }
                }
            }
            return false;
        });
        return shown[0];
    }
}
