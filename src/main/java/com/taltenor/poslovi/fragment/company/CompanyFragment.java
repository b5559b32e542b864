/*
 * Shows one employer's profile page in a WebView and routes taps made inside it. The employer
 * comes either from its index in a list handed in through setEmployers and setPosition, or, in
 * single-company mode, from a URL set with setSingleCompanyURL. That URL is parsed for a numeric
 * id or first resolved through a short-link service. Each path that yields an id ends in
 * presentCompanyAtPosition, which fetches the employer, keeps it in the employer field, then
 * builds the WebView and the button to the employer's job offers. Mode, URL and list must be set
 * before onCreateView, because loading starts there.
 */
package com.taltenor.poslovi.fragment.company;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.Employers;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobOffers;
import com.taltenor.poslovi.domain.JobShortUrlResponse;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.fragment.job.JobFragment;
import com.taltenor.poslovi.fragment.job.JobsAdapter;
import com.taltenor.poslovi.fragment.job.JobsFragment;
import com.taltenor.poslovi.fragment.job.JobsMode;
import com.taltenor.poslovi.fragment.menu.BaseMenuAdapter;
import com.taltenor.poslovi.services.authentication.HttpBasicAuthentication;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.services.retrofit.CompanyViewedService;
import com.taltenor.poslovi.services.retrofit.EmployersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.URLResolverService;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CompanyFragment extends TaltenorFragment {

    public static final String TAG = "CompanyFragment";
    /**
     * Bundle keys for onSaveInstanceState and restoreState; only the list and the index are
     * written to the bundle.
     */
    private static final String KEY_POSITION = "POSITION";
    private static final String KEY_EMPLOYERS = "EMPLOYERS";
    private static final String KEY_EMPLOYERS_FILTER = "EMPLOYERS_FILTER";

    private LinearLayout progress;
    private WebView webView;
    private Button btnAllJobs;
    /**
     * Employer last fetched by presentCompanyAtPosition; the page load, host check, job-offer taps
     * and jobs button all read it, so they are wired only after it is set.
     */
    private Employer employer;
    /**
     * Deep-link URL for single-company mode: either a full URL whose last path segment is the
     * numeric id, or a short link that is resolved to an id first.
     */
    private String singleCompanyURL;
    private CompanyAdapter companyAdapter;
    private Employers employers;
    private ImageButton btnCustomShare;
    /**
     * Index into the employers list; after a deep-link load the list holds a single entry, so it
     * must be 0 then.
     */
    private int position;
    /**
     * Null or any value other than SHOW_SINGLE_COMPANY selects the list-and-position path.
     */
    private CompaniesMode mode;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_company, null);
        progress = view.findViewById(R.id.progress);
        webView = view.findViewById(R.id.fragment_content);
        btnAllJobs = view.findViewById(R.id.company_jobs_offers);
        btnCustomShare = view.findViewById(R.id.custom_share_button);
        // Runs before loadData so that a recreated fragment loads from the saved list and index.
        restoreState(savedInstanceState);

        showProgressOrSplashScreen(progress, webView);

        // Starts an asynchronous fetch; the progress view stays up until onPageFinished sees a
        // real page.
        loadData();

        TaltenorMainActivity taltenorMainActivity = (TaltenorMainActivity) getActivity();
        taltenorMainActivity.setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.COMPANIES.getPosition(getActivity().getApplication()));


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        String screenLabel;
        // In single-company mode the label uses the raw URL, because no employer name is known yet
        // when onStart runs.
        if (mode != null && mode.equals(CompaniesMode.SHOW_SINGLE_COMPANY)) {
            screenLabel = getResources().getString(R.string.company_fragment_mode) + " " + singleCompanyURL;
        } else {
            screenLabel = getResources().getString(R.string.company_fragment_mode) + " " + employers.getEmployers().get(position).getName();
        }
        // For screen view
       sendScreenView(screenLabel);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            // Clears items left by other fragments before inflating the shared menu, so its
            // entries are not added twice.
            menu.clear();
        }

        inflater.inflate(R.menu.menu, menu);
    }

    @Override
    public void shareButtonClicked() {
    }

    @Override
    public void searchAppButtonClicked() {
        sendEvent("ekran_kompanije", "button_press", "pretraga_lupa");
        SearchCompaniesFragment companiesSearchFragment = new SearchCompaniesFragment();
        ((TaltenorMainActivity) getActivity()).showFragment(companiesSearchFragment, false, true);
    }

    public void setCompanyAdapter(CompanyAdapter companyAdapter) {
        this.companyAdapter = companyAdapter;
    }

    public void setEmployers(Employers employers) {
        this.employers = employers;
    }

    @Override
    public void hardwareSearchClicked() {
        // The hardware search key opens the same company search screen as the toolbar button.
        searchAppButtonClicked();
    }

    private void loadData() {
        if (mode != null && mode.equals(CompaniesMode.SHOW_SINGLE_COMPANY)) {
            loadSingleCompany();
        } else {
        presentCompanyAtPosition();
        }
    }

    private void loadSingleCompany() {
        // Short links carry no id, so they need a server round trip; full URLs are parsed locally.
        if (isFullURL()) {
            loadSingleCompany(getCompanyId());
        } else {
            loadSingleCompanyFromShortURL();
        }
    }

    /**
     * Returns the number in the URL's last path segment, or -1 when it cannot be parsed; the
     * caller treats -1 as nothing to load.
     */
    private Integer getCompanyId() {
        Integer companyId = -1;
        String[] split;

        // String.split drops trailing empty strings, so a URL ending in "/" still gives the id
        // segment as the last element.
        split = singleCompanyURL.split("/");

        Integer endOfCompanyId = null;
        if (split[split.length - 1].indexOf("?") == -1) {
            endOfCompanyId = split[split.length - 1].length();
        } else { // If there is query part next to the id
            // For a last segment "123?ref=x" the cut index is 3, so substring gives "123" and the
            // id is 123.
            endOfCompanyId = split[split.length - 1].indexOf("?");
        }
        try {
            companyId = Integer.parseInt(split[split.length - 1].substring(0,endOfCompanyId));
        } catch (NumberFormatException e) {
            Utils.INSTANCE.logException("CompanyFragment -> getCompanyId(): " + e.getMessage());
            // The failure is reported to the user and -1 is returned, so
            // loadSingleCompany(Integer) then skips the fetch.
            exceptionWhileLoading(e, null, null);
        } catch (Exception e) {
            Utils.INSTANCE.logException("CompanyFragment -> getCompanyId(): " + e.getMessage());
            exceptionWhileLoading(e, null, null);
        }
        return companyId;
    }

    private boolean isFullURL() {
        // A URL is taken as full unless it starts with the short-link host in either http or https
        // form.
        return !singleCompanyURL.startsWith("http://short.example/") && !singleCompanyURL.startsWith("https://short.example/");
    }

    private String getShortURLKey() {
        // Strips both scheme forms of the short-link host, leaving only the key, such as "abc" for
        // a short link with key abc.
        return singleCompanyURL.replace("https://short.example/", "").replace("http://short.example/", "");
    }

    private void loadSingleCompanyFromShortURL() {
        // Resolves the short key to a company id, then continues as a full URL would; the
        // subscription ends when the fragment detaches.
        ServiceGenerator.getInstance().createService(URLResolverService.class, getActivity())
                .getFullURLData(getShortURLKey())
                .compose(RxLifecycle.<JobShortUrlResponse>bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JobShortUrlResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        exceptionWhileLoading(new Exception(e.getMessage()), null, null);
                    }

                    @Override
                    public void onNext(JobShortUrlResponse response) {
                        // A result that arrives after the activity is gone or finishing is
                        // ignored.
                        if (getActivity() != null && !getActivity().isFinishing() && response != null) {
                            loadSingleCompany(response.getId());
                        }
                    }
                });
    }

    private void loadSingleCompany(Integer companyId) {
        // Skips the -1 sentinel from getCompanyId.
        if (companyId > -1) {
            presentCompanyAtPosition(companyId, true);
        }
    }

    /**
     * Reports a view of the employer; there is no observeOn because no callback touches the UI,
     * and all results and errors are dropped.
     */
    public void sendCompanyViewedEvent(Employer employer, Activity activity) {
        ServiceGenerator.getInstance().createService(CompanyViewedService.class, activity)
                .viewed(employer.getId())
                .compose(RxLifecycle.<Void>bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.newThread())
                 // Fire and forget.
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }

    /**
     * An error screen is shown when the list is null or empty, since there is no id to fetch.
     */
    private void presentCompanyAtPosition() { // First entry point for the case when we don't have company id
        if (employers != null) {
            if (!employers.getEmployers().isEmpty()) {
                presentCompanyAtPosition(employers.getEmployers().get(position).getId(), false);
            } else {
                exceptionWhileLoading(new Exception(), null, null);
            }
        } else {
            exceptionWhileLoading(new Exception(), null, null);
        }
    }

    private void presentCompanyAtPosition(Integer companyId, final boolean isDeepLink) {
        // Page, progress and jobs button are reset here so a reload never shows the previous
        // employer's page.
        webView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        btnAllJobs.setVisibility(View.GONE);

        ServiceGenerator.getInstance().createService(EmployersService.class, getActivity())
                .getEmployer(companyId)
                .compose(RxLifecycle.<Employer>bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Employer>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only deep-link loads report errors; on the list path the progress view
                        // simply stays.
                        if (isDeepLink) {
                            exceptionWhileLoading(new Exception(e.getMessage()), null, null);
                        }
                    }

                    @Override
                    public void onNext(Employer employerData) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            if (employerData != null) {
                                try {
                                    employer = employerData;
                                    if (isDeepLink) { // Company is loaded from a deep link
                                        List<Employer> employersList = new ArrayList<Employer>();
                                        employersList.add(employer);
                                        // A deep link brings no list, so it is replaced with this
                                        // one employer and position must point at index 0.
                                        employers.setEmployers(employersList);
                                    }
                                    // Copies the fetched web address into the list entry, because
                                    // the share button reads the list entry, not the employer
                                    // field.
                                    employers.getEmployers().get(position).setWeb(employer.getWeb());
                                    setUpCompanyWebView();
                                    // The all-jobs button is shown only when the employer has at
                                    // least one job offer.
                                    if (employer.getJobOffers() != null && employer.getJobOffers().size() > 0) {
                                        setCompanyJobOffersButton();
                                    }
                                } catch (Exception e) {
                                    // Any failure while applying the data is only logged; the
                                    // progress view then stays visible.
                                    Utils.INSTANCE.logException("CompanyFragment -> presentCompanyAtPosition(): " + e.getMessage());
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_POSITION, position);
        // Employers is stored through Serializable, so its contents must stay serializable for
        // this to work.
        outState.putSerializable(KEY_EMPLOYERS, employers);

        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        // Mode and single-company URL are not in the bundle, so a recreated instance on which no
        // setters are called takes the list-and-position path in loadData.
        employers = (Employers) savedInstanceState.getSerializable(KEY_EMPLOYERS);
        if (employers != null) {
            position = savedInstanceState.getInt(KEY_POSITION);
            // The rebuilt adapter gets a null filter, since no filter is saved.
            companyAdapter = new CompanyAdapter(employers, null, (TaltenorMainActivity) getActivity());
        }
    }

    private JobOffers createJobOffers(ArrayList<JobOffer> jobOffers) {
        JobOffers offers = new JobOffers();
        offers.setJobOffers(jobOffers);
        // The found-row count is set to the list size, because the whole list is already in
        // memory.
        offers.setFoundRows(jobOffers.size());
        return offers;
    }

    /**
     * Returns the index of the first offer whose id equals jobOfferId; for ids [7, 9, 4] and
     * jobOfferId 9 it returns 1.
     */
    private int getPosition(List<JobOffer> jobOffers, Integer jobOfferId) {
        for (JobOffer jobOffer : jobOffers) {
            if (jobOffer.getId().equals(jobOfferId)) {
                return jobOffers.indexOf(jobOffer);
            }
        }
        // Reaching here means the tapped link named an offer that is not in the employer's list;
        // showJobOffer does not catch this.
        throw new IllegalStateException("The job offer id = " + jobOfferId + " doesn't exist in jobs list");
    }

    private void setUpCompanyWebView() {
        // Loading null and then about:blank clears any earlier employer's page before the new one
        // loads.
        webView.loadUrl(null);
        webView.loadUrl("about:blank");
        // Android 5.0 and above
        if (Build.VERSION.SDK_INT >= 21) {
            defineWebViewsMixedContentMode(webView);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {

                // Basic-auth credentials are given only to the host of the employer's own page;
                // every other host's challenge is cancelled.
                if (isCompanyPageHost(host)) {
                    handler.proceed(HttpBasicAuthentication.username, HttpBasicAuthentication.password);
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The about:blank load used for clearing also fires this callback, so it must not
                // hide the progress view.
                if (!url.equalsIgnoreCase("about:blank")) {
                    removeProgressOrSplashScreenAndShowContent(progress, webView);
                    progress.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            // For API < 21
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Used on API levels below 21; unlike the newer variant, it does not check whether
                // the activity is still alive.
                if (checkIfJobOfferLink(url)) {
                    sendEvent("ekran_kompanije", "item_click", "naziv_kompanije");
                    showJobOffer(getJobOfferId(url));
                } else {
                    sendEvent("ekran_kompanije", "button_press", "sajt_kompanije");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                // Returning true means the WebView never follows a link itself; every tap is
                // handled in code.
                return true;
            }

            // For API >= 21
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();

                // Taps made after the activity has gone are swallowed but still reported as
                // handled.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (checkIfJobOfferLink(uri.toString())) {
                        sendEvent("ekran_kompanije", "item_click", "naziv_kompanije");
                        showJobOffer(getJobOfferId(uri.toString()));
                    } else {
                        sendEvent("ekran_kompanije", "button_press", "sajt_kompanije");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                }
                return true;
            }

            // Shows a local error page instead of the failed one
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // A failed image or other subresource leaves the page as it is.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Stops the failed main-frame load so the local error page replaces it.
                view.stopLoading();
                String errorPageHtml = null;

                try {
                    errorPageHtml = Util.readFileAsString(getActivity(),
                            "data_not_loaded_error.html");
                    // A null base URL is passed, so the error page cannot load relative resources.
                    view.loadDataWithBaseURL(null, errorPageHtml, "text/html", "utf-8", null);
                } catch (Exception e) {
                    Log.e(TAG, "Exception while parsing banner HTML", e);
                    Utils.INSTANCE.logException("CompanyFragment -> setUpCompanyWebView(): " + "Exception while parsing banner HTML");
                }
            }
        });
        // The employer's page is loaded only after the client is set, so its callbacks apply to
        // this load.
        webView.loadUrl(employer.getLink());

        // Shares the name and web address of the list entry at position, which
        // presentCompanyAtPosition filled in beforehand.
        btnCustomShare.setOnClickListener(view -> {
            sendEvent("ekran_kompanije", "item_click", "podeli");
            final Employer company = employers.getEmployers().get(position);
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, company.getName());
            shareIntent.putExtra(Intent.EXTRA_TEXT, company.getWeb());
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
        });
    }

    /**
     * Compares the challenge host with the host of the employer's link, ignoring case; any null
     * makes it false.
     */
    private boolean isCompanyPageHost(String host) {
        if (host == null || employer == null || employer.getLink() == null) {
            return false;
        }
        String pageHost = Uri.parse(employer.getLink()).getHost();
        return pageHost != null && pageHost.equalsIgnoreCase(host);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void defineWebViewsMixedContentMode(WebView webView) {
        // Lets HTTPS employer pages load HTTP subresources on API 21 and later.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }

    private boolean checkIfJobOfferLink(String url) {
        // Job-offer links are recognised by a fixed API path prefix in either scheme.
        return url.startsWith("https://jobs.example/ws/v5/job_offers") || url.startsWith("http://jobs.example/ws/v5/job_offers");
    }

    private Integer getJobOfferId(String url) {
        // Strips the prefix including its trailing slash; the rest must be digits and spaces only,
        // for example "456" gives 456, or parseInt throws NumberFormatException.
        return Integer.parseInt(url.replace("https://jobs.example/ws/v5/job_offers/", "").replace("http://jobs.example/ws/v5/job_offers/", "").trim());
    }

    private void showJobOffer(Integer offerId) {
        // The job screen pages through all of the employer's offers, starting at the tapped one.
        JobFragment jobFragment = new JobFragment();
        jobFragment.setFrom("comesFromCompany");
        jobFragment.setJobs(employer.getJobOffers());
        // Throws IllegalStateException when offerId is not among the employer's offers.
        jobFragment.setPosition(getPosition(employer.getJobOffers(), offerId));
        jobFragment.setMode(JobsMode.LOAD_COMPANY_JOBS);

        // There is no JobsFragment behind this list, so the adapter gets null for it.
        JobsAdapter jobsAdapter = new JobsAdapter(createJobOffers(employer.getJobOffers()), (TaltenorMainActivity) getActivity(), (JobsFragment) null, JobsMode.LOAD_COMPANY_JOBS, null);
        jobFragment.setJobAdapter(jobsAdapter);

        // Navigation and the viewed event need both a live activity and an id.
        if (getActivity() != null && offerId != null) {
            ((TaltenorMainActivity) getActivity()).showFragment(jobFragment, false, true);
            jobFragment.sendJobViewedEvent(offerId, getActivity());
        }
    }

    private void setCompanyJobOffersButton() {
        // The listener is set before the button becomes visible, so it can never be tapped without
        // one.
        btnAllJobs.setClickable(true);
        btnAllJobs.setOnClickListener(view -> {
            JobsFragment jobsFragment = new JobsFragment();
            jobsFragment.setMode(JobsMode.LOAD_JOBS_BY_SEARCH_FILTER);
            jobsFragment.setFrom("comesFromCompany");
            // Page 1 with 30 rows, restricted to this employer's id, in search-filter mode.
            JobOffersFilter jobOffersFilter = new JobOffersFilter(1, 30, null, null, Arrays.asList(employer.getId()), null, JobsMode.LOAD_JOBS_BY_SEARCH_FILTER, null);
            // The title is the description of a temporary saved filter built only for that text;
            // it is given id 0.
            jobsFragment.setTitle(new SavedJobOfferFilter(0, Util.createJobOfferFilterDescription(null, Arrays.asList(employer),
                    null, null, null), jobOffersFilter).getDescription());
            jobsFragment.setFilter(jobOffersFilter);

            ((TaltenorMainActivity) getActivity()).showFragment(jobsFragment, false, true);
        });
        btnAllJobs.setVisibility(View.VISIBLE);
    }

    /**
     * Must be called before onCreateView, where loadData reads it.
     */
    public void setMode(CompaniesMode mode) {
        this.mode = mode;
    }

    /**
     * Read by loadData in single-company mode, and also used as the screen label.
     */
    public void setSingleCompanyURL(String singleCompanyURL) {
        this.singleCompanyURL = singleCompanyURL;
    }
}
