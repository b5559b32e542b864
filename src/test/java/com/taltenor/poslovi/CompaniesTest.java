/*
 * Drives the main activity through the drawer's company screens against the server that
 * BackendTest starts for each test, and checks what is shown against that server's store. Each
 * test launches the activity and opens a screen by a menu click, a list tap or a button. It then
 * polls with waitUntil until the asynchronous load appears, and only then asserts. Helpers find
 * the shown list, the current company fragment and its web view. Other helpers build the expected
 * names and jobs straight from server.store() with explicit filters and sorting, so expectations
 * follow the fixtures rather than hard-coded values.
 */
package com.taltenor.poslovi;

import static com.taltenor.poslovi.TestSupport.clickMenu;
import static com.taltenor.poslovi.SavedJobsTest.currentJobFragment;
import static com.taltenor.poslovi.SavedJobsTest.launch;
import static com.taltenor.poslovi.TestSupport.visibleTexts;
import static com.taltenor.poslovi.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.fragment.company.CompaniesPagerFragment;
import com.taltenor.poslovi.fragment.company.CompanyAdapter;
import com.taltenor.poslovi.fragment.company.CompanyFragment;
import com.taltenor.poslovi.fragment.company.SearchCompaniesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import backend.BackendServer;
import backend.Store;

/** The drawer's companies: the list, the search, a company's pages, and a job's company bar. */
@RunWith(RobolectricTestRunner.class)
public class CompaniesTest extends BackendTest {

    @Test
    public void theCompaniesItemListsEmployersThirtyAtATimeAndLoadsMoreAtTheEnd() {
        // The store holds 31 employers, so the first page of 30 plus one pending row gives a count
        // of 31, with null at position 30.
        TaltenorMainActivity activity = launch();
        ListView list = openCompanies(activity);
        assertEquals(31, server.store().employers().size());
        assertEquals(30 + 1, list.getCount());  // the first 30 and the pending row
        assertEquals(null, list.getItemAtPosition(30));

        Employer first = (Employer) list.getItemAtPosition(0);
        // The row's texts are compared with the stored record found by id, so the test does not
        // depend on the order the server returns.
        Store.Employer stored = server.store().employer(first.getId());
        assertEquals(List.of(stored.name(), stored.introText()), visibleTexts(list.getChildAt(0)));
        // A Glide target tag on the image view shows that the logo load was requested, without
        // needing any network image.
        assertNotNull("the logo is asked of Glide",
                list.getChildAt(0).findViewById(R.id.company_image).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));

        // Selecting row 29 brings the pending row at 30 into view, which triggers the request for
        // the next page.
        scrollTo(list, 29);  // the pending row comes into view
        waitUntil("the next page", () -> list.getItemAtPosition(30) != null);
        // After the second page the count stays 31: all 31 employers and no further pending row.
        assertEquals(31, list.getCount());
        // Comparing id sets, together with the count of 31, shows that each stored employer
        // appears exactly once.
        assertEquals(server.store().employers().stream().map(Store.Employer::id).collect(Collectors.toSet()), ids(list));
    }

    @Test
    public void aNextPageOfCompaniesThatFailsToLoadIsAskedForAgainOnTheNextTry() throws Exception {
        TaltenorMainActivity activity = launch();
        ListView list = openCompanies(activity);
        // Tapping row 28 opens the company pager, whose indices follow the list positions.
        list.performItemClick(list.getAdapter().getView(28, null, list), 28, 0);
        waitUntil("the company pager", () -> activity.getCurrentFragment() instanceof CompaniesPagerFragment
                && activity.getCurrentFragment().getView() != null);
        ViewPager pager = activity.getCurrentFragment().getView().findViewById(R.id.pager);
        // Reads the fragment's private companyAdapter by reflection so its filter's page can be
        // watched.
        CompanyAdapter companies = ReflectionHelpers.getField(activity.getCurrentFragment(), "companyAdapter");
        // The port is kept so the restarted server answers at the same address the app already
        // uses.
        int port = server.port();
        server.stop();
        // Moving to item 29, the last loaded company, asks for the next page while the server is
        // down, and the filter's page stays at 1.
        pager.setCurrentItem(29);
        waitUntil("the failed request", () -> companies.getFilter().getPage() == 1);

        server = BackendServer.start(port);
        // Stepping back and forward again repeats the next-page request, and a pager count of 31
        // shows that the 31st company arrived.
        pager.setCurrentItem(28);
        pager.setCurrentItem(29);
        waitUntil("the next page in the pager", () -> pager.getAdapter().getCount() == 31);
    }

    @Test
    public void companiesThatCannotBeLoadedSaySoAndCloseTheScreen() {
        TaltenorMainActivity activity = launch();
        // Stopping the server before the menu click makes the first companies request fail, which
        // should show server_error and finish the activity.
        server.stop();
        clickMenu(activity, R.string.companies);
        waitUntil("the error", () -> activity.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchingCompaniesNarrowsByNameAndHrAndSaysWhenNothingMatches() {
        TaltenorMainActivity activity = launch();
        openCompanies(activity);
        // Opens the company search screen from the toolbar's search action.
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_search, 0);

        search(activity, "agencija", false);
        assertEquals(names(false), found(activity));
        // Back returns to the search screen, so the next search starts from its fields again.
        activity.onBackPressed();
        search(activity, "agencija", true);
        assertEquals(names(true), found(activity));
        // Guards the fixtures: at least one HR employer must match, or the toggle would not be
        // tested.
        assertTrue(names(true).size() > names(false).size());
        activity.onBackPressed();

        search(activity, "nepostojeća firma", true);
        waitUntil("the no-results toast", () -> activity.getString(R.string.no_results_for_this_companies_search)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Idling after the toast shows that a search with no results keeps the search screen on
        // top.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof SearchCompaniesFragment);
    }

    @Test
    public void aTappedCompanyShowsItsPageSharesItsWebAndOpensItsJobs() {
        TaltenorMainActivity activity = launch();
        ListView list = openCompanies(activity);
        // Assumes employer 1 is among the loaded rows; otherwise the scan reaches the null pending
        // row and fails on getId.
        int position = 0;
        while (((Employer) list.getItemAtPosition(position)).getId() != 1) {
            position++;
        }
        Employer employer = (Employer) list.getItemAtPosition(position);
        // Scrolling first makes the row a laid-out child; its child index is the position minus
        // the first visible position.
        scrollTo(list, position);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));

        // Waits for a real URL, because the web view may first report about:blank.
        waitUntil("the company page", () -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadedUrl() != null
                && !"about:blank".equals(shadowOf(webView(activity)).getLastLoadedUrl()));
        assertEquals(employer.getName(), activity.getSupportActionBar().getTitle().toString());
        assertEquals(server.baseUrl() + "pages/poslodavac/1", shadowOf(webView(activity)).getLastLoadedUrl());
        // Opening the company page should make the server count exactly one view for employer 1.
        waitUntil("the company view counted", () -> server.store().employerViews(1) == 1);

        currentCompany(activity).getView().findViewById(R.id.custom_share_button).performClick();
        // The share button starts a chooser, and the actual ACTION_SEND intent travels inside its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(employer.getName(), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://jobs.example/poslodavac/dunavski-kod-d-o-o/1", share.getStringExtra(Intent.EXTRA_TEXT));

        // Computes the expected jobs of employer 1 from the store before opening the list.
        List<Store.Job> jobs = jobsOf(1);
        currentCompany(activity).getView().findViewById(R.id.company_jobs_offers).performClick();
        waitUntil("the company's jobs", () -> activity.findViewById(R.id.jobs_list) != null
                && ((ListView) activity.findViewById(R.id.jobs_list)).getCount() > 0);
        ListView jobList = activity.findViewById(R.id.jobs_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < jobList.getCount(); i++) {
            JobOffer job = (JobOffer) jobList.getItemAtPosition(i);
            titles.add(job.getTitle());
            assertEquals(employer.getName(), job.getEmployer().getName());
        }
        // The screen's order must match jobsOf: newest published first, with ties broken by higher
        // id.
        assertEquals(jobs.stream().map(job -> job.title).collect(Collectors.toList()), titles);

        activity.onBackPressed();
        // Waits for the WebViewClient so that link handling can be driven directly.
        waitUntil("the company page again", () -> webView(activity) != null && shadowOf(webView(activity)).getWebViewClient() != null);
        // Needs at least two valid jobs for employer 1.
        Store.Job linked = jobs.get(1);
        WebView page = webView(activity);
        // Calling the client's shouldOverrideUrlLoading stands for tapping a job link inside the
        // page, which should open that job's detail.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://jobs.example/ws/v5/job_offers/" + linked.id);
        waitUntil("the linked job", () -> activity.findViewById(R.id.job_title) != null);
        assertEquals(linked.title, ((TextView) activity.findViewById(R.id.job_title)).getText().toString());
        waitUntil("the job view counted", () -> server.store().jobViews(linked.id) == 1);
    }

    @Test
    public void theCompanyBarOfAJobOpensThatJobsCompany() {
        TaltenorMainActivity activity = launch();
        ListView jobs = activity.findViewById(R.id.jobs_list);
        // Takes the first job on the start screen; its title bar should show the job's employer.
        JobOffer job = (JobOffer) jobs.getItemAtPosition(0);
        jobs.performItemClick(jobs.getChildAt(0), 0, jobs.getItemIdAtPosition(0));
        waitUntil("the job detail", () -> currentJobFragment(activity) != null);
        View bar = currentJobFragment(activity).getView().findViewById(R.id.fragment_jobs_title_bar);
        assertEquals(job.getEmployer().getName(), ((TextView) bar.findViewById(R.id.title)).getText().toString());

        bar.performClick();
        waitUntil("the company page", () -> webView(activity) != null && shadowOf(webView(activity)).getLastLoadedUrl() != null
                && !"about:blank".equals(shadowOf(webView(activity)).getLastLoadedUrl()));
        // The company page URL is built from the server's base URL and the job's company id.
        assertEquals(server.baseUrl() + "pages/poslodavac/" + job.getCompanyId(), shadowOf(webView(activity)).getLastLoadedUrl());
        // A company opened from a job's bar should still offer the button to its jobs.
        assertEquals(View.VISIBLE, currentCompany(activity).getView().findViewById(R.id.company_jobs_offers).getVisibility());
        waitUntil("the company view counted", () -> server.store().employerViews(job.getCompanyId()) == 1);
    }

    private ListView openCompanies(TaltenorMainActivity activity) {
        clickMenu(activity, R.string.companies);
        // Waits for laid-out children, not just an adapter count, so rows can be read or clicked
        // right away.
        waitUntil("the companies", () -> activity.findViewById(R.id.companies_list) != null
                && ((ListView) activity.findViewById(R.id.companies_list)).getChildCount() > 0);
        return activity.findViewById(R.id.companies_list);
    }

    /** Searches from the company search screen. */
    private static void search(TaltenorMainActivity activity, String name, boolean hr) {
        // Idles first so the search screen's views exist before they are filled in.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.company_edit_text)).setText(name);
        ToggleButton toggle = activity.findViewById(R.id.include_hr_toggle_button);
        // performClick flips the toggle, so it is clicked only when its state differs from the
        // wanted hr value.
        if (toggle.isChecked() != hr) {
            toggle.performClick();
        }
        activity.findViewById(R.id.search_button).performClick();
    }

    /** The names of the companies found. */
    private static List<String> found(TaltenorMainActivity activity) {
        waitUntil("the found companies", () -> activity.findViewById(R.id.companies_list) != null
                && ((ListView) activity.findViewById(R.id.companies_list)).getCount() > 0);
        ListView list = activity.findViewById(R.id.companies_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Employer) list.getItemAtPosition(i)).getName());
        }
        // Sorting makes the result comparable with names(), whatever order the server returns.
        names.sort(null);
        return names;
    }

    private List<String> names(boolean hr) {
        // Expected matches: the lowercased name contains the search term, and HR employers count
        // only when hr is true, so an HR match appears in names(true) but not in names(false).
        return server.store().employers().stream().filter(e -> e.name().toLowerCase().contains("agencija") && (hr || !e.hr()))
                .map(Store.Employer::name).sorted().collect(Collectors.toList());
    }

    private List<Store.Job> jobsOf(int employerId) {
        // Validity is checked at the current time in seconds; for jobs published in the same
        // second, ids 7 and 5 sort as 7 then 5.
        long now = System.currentTimeMillis() / 1000;
        return server.store().jobs().stream().filter(job -> job.employerId == employerId && job.isValid(now))
                .sorted((a, b) -> a.published != b.published ? Long.compare(b.published, a.published) : Integer.compare(b.id, a.id))
                .collect(Collectors.toList());
    }

    private static void scrollTo(ListView list, int position) {
        list.setSelection(position);
        // Advancing the main looper 50 ms lets layout and the list's scroll handling run after
        // setSelection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static Set<Integer> ids(ListView list) {
        Set<Integer> ids = new java.util.HashSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((Employer) list.getItemAtPosition(i)).getId());
        }
        return ids;
    }

    /** The company page shown: the pager's current page, or a company screen of its own. */
    private static CompanyFragment currentCompany(TaltenorMainActivity activity) {
        Fragment top = activity.getCurrentFragment();
        // A top fragment that is itself a company page is returned only once it has a view; a
        // missing or detached top gives null.
        if (top instanceof CompanyFragment || top == null || !top.isAdded()) {
            return top instanceof CompanyFragment && top.getView() != null ? (CompanyFragment) top : null;
        }
        // Inside the pager, the current page is taken to be the company fragment whose menu is
        // visible.
        for (Fragment page : top.getChildFragmentManager().getFragments()) {
            if (page instanceof CompanyFragment && page.isMenuVisible() && page.getView() != null) {
                return (CompanyFragment) page;
            }
        }
        return null;
    }

    private static WebView webView(TaltenorMainActivity activity) {
        CompanyFragment company = currentCompany(activity);
        // Returns null while no company page is shown, so callers can poll with it.
        return company == null ? null : company.getView().findViewById(R.id.fragment_content);
    }
}
