/*
 * Shows one job offer, taken either from a list handed in by the caller or fetched over the
 * network from a single job URL, and renders its page in a WebView with apply, save, share and
 * company-profile actions. Callers set jobs, position, mode, from and the URL before the view is
 * built, because onCreateView first restores any saved Bundle state and then calls loadData, which
 * reads them. In single-job mode a short link is first resolved to a numeric id, the offer is
 * fetched, and it becomes a one-item jobs list. Applying branches on login state, the offer's
 * applied and limit flags, and whether the offer is external; internal applications go through
 * ApplyingActivity, whose result updates the offer's flags. Save and unsave call JobOffersService
 * and update the offer's saved flag and the star icon, and a login started from either action
 * retries that action in onActivityResult.
 */
package com.taltenor.poslovi.fragment.job;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorlerex.session.SessionManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.ApplyingActivity;
import com.taltenor.poslovi.FullScreenActivity;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.LoginActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.dialog.AlreadyAppliedDialog;
import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.Employers;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobShortUrlResponse;
import com.taltenor.poslovi.domain.ServerResponse;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.fragment.company.CompanyAdapter;
import com.taltenor.poslovi.fragment.company.CompanyFragment;
import com.taltenor.poslovi.fragment.menu.BaseMenuAdapter;
import com.taltenor.poslovi.services.authentication.HttpBasicAuthentication;
import com.taltenor.poslovi.services.retrofit.JobApplicationsService;
import com.taltenor.poslovi.services.retrofit.JobOffersService;
import com.taltenor.poslovi.services.retrofit.JobViewedService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.URLResolverService;
import com.taltenor.poslovi.util.PreferencesManager;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as the listener for AlreadyAppliedDialog, so a yes from that dialog runs the same apply
 * flow as the apply button through onYesClicked.
 */
public class JobFragment extends TaltenorFragment implements AlreadyAppliedDialog.AlreadyAppliedDialogI {

    public final static String COMES_FROM_ADAPTER = "comesFromAdapter";
    public final static String COMES_FROM_ACTIVITY = "comesFromActivity";
    public final static String COMES_FROM_COMPANY = "comesFromCompany";
    public static final String TAG = "JobFragment";
    /**
     * Bundle keys shared by onSaveInstanceState and restoreState; the value stored under MODE_FROM
     * is the from string, not the mode, which goes under MODE_KEY.
     */
    private static final String MODE_FROM = "MODE_FROM";
    private static final String MODE_KEY = "MODE_KEY";
    private static final String POSITION_KEY = "POSITION_KEY";
    private static final String SINGLE_JOB_URL_KEY = "SINGLE_JOB_URL_KEY";
    /**
     * Offer handed to ApplyingActivity by applyForJob, kept so the launcher callback can update
     * its applied flags when that activity returns.
     */
    JobOffer currentJobOffer;
    /**
     * Offers being browsed. It comes from setJobs, is restored from preferences, or is replaced by
     * a one-item list once a single job has loaded; most handlers read jobs.get(position).
     */
    private ArrayList<JobOffer> jobs;
    private JobsAdapter jobAdapter;
    /**
     * Index into jobs of the offer on screen; loadData shows nothing when it is not below
     * jobs.size().
     */
    private int position;
    private ImageButton btnCustomShare;
    private Button btnApply;
    private TextView txtCompany;
    private TextView txtJobTitle;
    private ImageView imgTitle;
    private WebView webView;
    private LinearLayout content;
    private LinearLayout progress;
    /**
     * Selects how data arrives: SHOW_SINGLE_JOB fetches by singleJobURL, LOAD_SAVED_JOBS marks
     * every offer as saved and removes unsaved ones from the list, and any other value presents
     * jobs[position].
     */
    private JobsMode mode;
    /**
     * Doubles as the preferences key under which the job list is stored across state saves, so two
     * fragments given the same value share one stored list.
     */
    private String from;
    private AlreadyAppliedDialog appliedDialog;
    private ConstraintLayout rlFragmentJobsTitleBar;
    /**
     * Either a short link on the short-link host, resolved through URLResolverService, or any
     * other URL whose last path segment is a numeric job id.
     */
    private String singleJobURL;
    private ImageView toggleSaveJob;
    private ProgressBar progressSave;

    /**
     * Registered as a field initializer because the Activity Result API only accepts registrations
     * made before the fragment is created.
     */
    ActivityResultLauncher<Intent> applyingActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        // currentJobOffer is set only by applyForJob just before launch. A result
                        // with no pending offer is ignored.
                        if(currentJobOffer != null) {
                            // The first successful application only marks the offer as applied; a
                            // second one made while it was already applied marks the user's
                            // application limit as exceeded, which onApplyClicked then answers
                            // with an information dialog.
                            if(currentJobOffer.getAlreadyApplied()){
                                currentJobOffer.setUserApplicationLimitExceeded(true);
                            } else {
                                currentJobOffer.setAlreadyApplied(true);
                            }
                        }
                    }
                }
            });

    public JobFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout's root layout params are not taken from the
        // container.
        View view = inflater.inflate(R.layout.fragment_job, null);
        // Must run before loadData and setHighlightedMenuItem, since both read mode, and loadData
        // also reads jobs, position and singleJobURL, all of which restoreState may restore.
        restoreState(savedInstanceState);

        content = view.findViewById(R.id.fragment_content);
        progress = view.findViewById(R.id.progress);
        btnCustomShare = view.findViewById(R.id.custom_share_button);
        btnApply = view.findViewById(R.id.apply_button);
        txtCompany = view.findViewById(R.id.title);
        rlFragmentJobsTitleBar = view.findViewById(R.id.fragment_jobs_title_bar);
        imgTitle = view.findViewById(R.id.image);
        webView = view.findViewById(R.id.web_view);
        txtJobTitle = view.findViewById(R.id.job_title);
        toggleSaveJob = view.findViewById(R.id.footer_save_job_button);
        progressSave = view.findViewById(R.id.progressSave);
        // Tints the indeterminate save spinner with the app's orange color.
        progressSave.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.taltenor_orange), PorterDuff.Mode.SRC_IN);
        showProgressOrSplashScreen(content, progress);

        // The dialog reports back through onYesClicked, which reruns the apply flow.
        appliedDialog = new AlreadyAppliedDialog(getActivity());
        appliedDialog.setListener(this);

        // In list mode this presents the offer at once; in single-job mode it only starts network
        // requests, and the content appears later in the subscriber.
        loadData();

        setMainActivityTitle(getResources().getString(R.string.job_offers));

        setHighlightedMenuItem();

        // Base-class flag marking that the view has been built once.
        firstOnCreateCall = false;

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets call setHasOptionsMenu() so
        // that we can handle the search icon
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // we are overriding this method to show
        // our own menu resource on the toolbar
        if (menu != null) {
            // Clears items that other screens put on the shared toolbar before inflating this
            // screen's own menu.
            menu.clear();
        }

        inflater.inflate(R.menu.menu, menu);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reports a screen view only while the fragment is attached to an activity.
        if (!isDetached() && isAdded()) {
            try {
                // In single-job mode the screen name ends with the job URL; otherwise it ends with
                // the title and employer name of jobs[position]. Any exception while building it,
                // for example when jobs is still null, is swallowed, and no screen view is sent.
                sendScreenView(!JobsMode.SHOW_SINGLE_JOB.equals(mode) ? getResources().getString(R.string.job_fragment_mode) + " " + jobs.get(this.position).getTitle() + " - " + jobs.get(this.position).getEmployer().getName() : getResources().getString(R.string.job_fragment_mode) + " " + singleJobURL);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Setters below must be called before the fragment's view is created, because onCreateView
     * reads these fields through loadData.
     */
    public void setJobs(ArrayList<JobOffer> jobs) {
        this.jobs = jobs;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setMode(JobsMode mode) {
        this.mode = mode;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public JobsAdapter getJobAdapter() {
        return jobAdapter;
    }

    public void setJobAdapter(JobsAdapter jobAdapter) {
        this.jobAdapter = jobAdapter;
    }

    @Override
    public void searchAppButtonClicked() {
        sendEvent("ekran_oglasa", "button_press", "pretraga_lupa");

        SearchJobsFragment searchJobsFragment = new SearchJobsFragment();
        ((TaltenorMainActivity) getActivity()).showFragment(searchJobsFragment, false, true);
    }

    @Override
    public void shareButtonClicked() {
    }

    public void setSingleJobURL(String singleJobURL) {
        this.singleJobURL = singleJobURL;
    }

    /**
     * The job list goes into preferences under the key held in from. Only that key, the position,
     * the mode and the URL go into the Bundle. If jobs is null (a single job still loading) no list
     * is written, and the rest is still saved so the single job loads again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        if (jobs != null) {

            String jobsJson = gson.toJson(jobs);
            PreferencesManager.getInstance(getContext()).setStringValue(from, jobsJson);
        }

        outState.putString(MODE_FROM, from);
        outState.putInt(POSITION_KEY, position);
        // When mode is not saved, restoreState reads it back as null, and loadData then treats the
        // fragment as being in list mode.
        if (mode != null)
            outState.putSerializable(MODE_KEY, mode);

        if (singleJobURL != null) {
            outState.putString(SINGLE_JOB_URL_KEY, singleJobURL);
        }

        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle savedInstanceState) {
        // A fresh start keeps whatever the setters put into the fields.
        if (savedInstanceState == null)
            return;

        String jobsJson;
        try {
            // Every restore step shares one try block, so an exception, for example from malformed
            // JSON, leaves mode, position and singleJobURL at their current values.
            from = savedInstanceState.getString(MODE_FROM);
            if (from != null) {
                jobsJson = PreferencesManager.getInstance(getContext()).getStringValue(from, "");
                // An empty or missing stored list leaves jobs unchanged.
                if (jobsJson != null && !jobsJson.isEmpty()) {
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();

                    this.jobs = gson.fromJson(jobsJson, new TypeToken<List<JobOffer>>() {
                    }.getType());
                }
            }
            // Absent keys give null for mode and singleJobURL and 0 for position.
            mode = (JobsMode) savedInstanceState.getSerializable(MODE_KEY);
            position = savedInstanceState.getInt(POSITION_KEY);
            singleJobURL = savedInstanceState.getString(SINGLE_JOB_URL_KEY);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void hardwareSearchClicked() {
        searchAppButtonClicked();
    }

    private void setHighlightedMenuItem() {
        if (getActivity() != null) {
            // Saved-jobs mode highlights the saved-jobs menu entry; every other mode highlights
            // the jobs entry.
            if (mode == JobsMode.LOAD_SAVED_JOBS)
                ((TaltenorMainActivity) getActivity()).setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.SAVED_JOBS.getPosition(getActivity().getApplication()));
            else
                ((TaltenorMainActivity) getActivity()).setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.JOBS.getPosition(getActivity().getApplication()));
        }
    }

    private void loadData() {
        // In single-job mode singleJobURL must be non-null, as loadSingleJob calls startsWith on
        // it.
        if (JobsMode.SHOW_SINGLE_JOB.equals(mode)) {
            loadSingleJob();

        } else {
            // Guards against a missing list or an out-of-range position; in that case nothing is
            // presented.
            if (jobs != null && jobs.size() > position) {
                presentJobAtPosition(jobs.get(position));
            }
        }
    }

    /**
     * URLs not on the short-link host have their numeric id parsed from the URL. Short links go to
     * the resolver first, and the id it returns is then loaded.
     */
    private void loadSingleJob() {

        // Full URL
        if (isFullURL()) {
            // Job URL (Integer)
            loadSingleJob(getJobId());

            // Short URL (need to goto URL resolver service
            // and get ID, and then load job with that ID
        } else {
            loadSingleJobFromShortURL();
        }
    }

    /**
     * Returns true when singleJobURL is not a short link, meaning the id can be parsed from the
     * URL itself.
     */
    private boolean isFullURL() {
        return !singleJobURL.startsWith("http://poslo.vi/") && !singleJobURL.startsWith("https://poslo.vi/");
    }

    private void loadSingleJobFromShortURL() {
        URLResolverService service = ServiceGenerator.getInstance().createService(URLResolverService.class, getActivity());
        // The request is bound to the fragment's lifecycle until DETACH, runs on the IO scheduler
        // and delivers on the main thread; the same pattern is used by every request in this
        // class.
        service.getFullURLData(getShortURLKey())
                .compose(RxLifecycle.bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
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
                        // Drops late results once the host activity is gone or finishing.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        if (response != null) {

                            try {
                                // A null response from the resolver is ignored, leaving the
                                // progress view on screen.
                                loadSingleJob(response.getId());
                            } catch (Exception e) {
                                Utils.INSTANCE.logException("JobFragment -> loadSingleJobFromShortURL(): " + e.getMessage());
                                exceptionWhileLoading(e, null, null);
                            }
                        }
                    }
                });
    }


    /**
     * Strips either short-host prefix, with or without the id/ segment, so a short link whose path
     * is id/abc12 gives the key abc12.
     */
    private String getShortURLKey() {
        return singleJobURL.replace("https://poslo.vi/id/", "")
                .replace("http://poslo.vi/id/", "")
                .replace("https://poslo.vi/", "")
                .replace("http://poslo.vi/", "");
    }

    /**
     * Shared by both single-job paths: full URLs pass the parsed id, and short links pass the id
     * the resolver returned.
     */
    private void loadSingleJob(Integer id) {
        JobOffersService service = ServiceGenerator.getInstance().createService(JobOffersService.class, getActivity());
        service.getJobOffer(id)
                .compose(RxLifecycle.bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JobOffer>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        exceptionWhileLoading(new Exception(e.getMessage()), null, null);
                    }

                    @Override
                    public void onNext(JobOffer jobOffer) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        if (jobOffer != null) {

                            try {
                                // Wraps the fetched offer in a new one-item list because the
                                // listeners read jobs.get(position); in this mode position is
                                // expected to be 0.
                                jobs = new ArrayList<>();
                                jobs.add(jobOffer);

                                removeProgressOrSplashScreenAndShowContent(progress, content);
                                presentJobAtPosition(jobOffer);

                            } catch (Exception e) {
                                Utils.INSTANCE.logException("JobFragment -> loadSingleJob(): " + e.getMessage());
                                exceptionWhileLoading(e, null, null);
                            }
                        }
                    }
                });
    }

    /**
     * Each call re-binds every view and listener, so it can be repeated for another offer without
     * leftover state from the previous one.
     */
    private void presentJobAtPosition(JobOffer jobOffer) {
        setCompanyNameBar(jobOffer);
        setJobTitleBar(jobOffer);
        setJobWebView(jobOffer);
        showHideJobApplyButton(jobOffer);
        setupListeners(jobOffer);
    }

    /**
     * Fire-and-forget notice that a job was viewed. Its result and errors are ignored, and it runs
     * on a new thread.
     */
    public void sendJobViewedEvent(Integer job_id, Activity activity) {
        JobViewedService service = ServiceGenerator.getInstance().createService(JobViewedService.class, activity);
        service.viewed(job_id)
                .compose(RxLifecycle.bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Void response) {
                    }
                });
    }

    /**
     * Records that the user left for an external apply link. The response and errors are ignored.
     */
    private void sendVisitedExternalJob(String job_id) {
        JobApplicationsService service = ServiceGenerator.getInstance().createService(JobApplicationsService.class, getActivity());
        service.applyExternal(job_id)
                .compose(RxLifecycle.bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<com.taltenor.poslovi.domain.Error>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(com.taltenor.poslovi.domain.Error response) {
                    }
                });
    }

    private void setupListeners(final JobOffer jobOffer) {
        btnCustomShare.setOnClickListener(
                view -> {
                    sendEvent("ekran_oglasa", "button_press", "preporucite_custom");
                    // Reads the offer from jobs at click time instead of the jobOffer parameter.
                    JobOffer job = jobs.get(position);
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, job.getTitle());
                    // Shares the offer's default share link, falling back to its web address when
                    // there is none.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, job.getDefaultShareLink() != null ? job.getDefaultShareLink() : job.getWeb());
                    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via)));
                });

        // The label is the analytics name sent when the star is clicked.
        setSaveJobButton(jobOffer, "sacuvaj_zvezdica");

        btnApply.setOnClickListener(view -> {
            sendEvent("ekran_oglasa", "button_press", "prijavite_se_dugme");
            onApplyClicked();
        });
    }

    private String getLeavingAppMessage(String applyLink) {
        return "\n" + getResources().getString(R.string.you_are_leaving_app_message) + "\n\n" + getResources().getString(R.string.you_will_be_redirected_to) + "\n" + applyLink;
    }

    private void setCompanyNameBar(final JobOffer jobOffer) {
        txtCompany.setText(jobOffer.getEmployer().getName());
        // Only an employer with an id can open a company profile; without one the title bar is
        // made non-clickable and the arrow is hidden.
        if (jobs.get(position).getEmployer().getId() != null) {
            setupTitleListenerAndShowArrow();

        } else {
            rlFragmentJobsTitleBar.setClickable(false);
            imgTitle.setVisibility(View.INVISIBLE);
        }
    }

    private void setupTitleListenerAndShowArrow() {
        rlFragmentJobsTitleBar.setOnClickListener(
                view -> {
                    sendEvent("ekran_oglasa", "button_press", "naziv_kompanije");
                    CompanyFragment companyFragment = new CompanyFragment();
                    Employers employers = new Employers();
                    // Wraps the single employer in an Employers result with one row and position
                    // 0, so CompanyFragment shows just this company.
                    employers.setFoundRows(1);
                    List<Employer> employerList = new ArrayList<>();
                    employerList.add(jobs.get(position).getEmployer());
                    employers.setEmployers(employerList);
                    companyFragment.setEmployers(employers);
                    CompanyAdapter adapter = new CompanyAdapter(employers, null, (TaltenorMainActivity) getActivity());
                    companyFragment.setCompanyAdapter(adapter);
                    companyFragment.setPosition(0);
                    ((TaltenorMainActivity) getActivity()).showFragment(companyFragment, false, true);

                    // The company-viewed event is sent after the fragment transaction is requested
                    // and is skipped once the activity is gone.
                    if ((jobs.get(position).getEmployer() != null) && (getActivity() != null))
                        companyFragment.sendCompanyViewedEvent(jobs.get(position).getEmployer(), getActivity());
                });
        imgTitle.setVisibility(View.VISIBLE);
    }


    private void setJobTitleBar(final JobOffer jobOffer) {
        txtJobTitle.setText(jobOffer.getTitle());
    }

    private void setJobWebView(final JobOffer jobOffer) {
        // Clears the previous page before the new offer loads, so old content is not shown while
        // the progress view is up.
        webView.loadUrl(null);
        webView.clearView();

        // The progress view stays up until onPageFinished swaps it back for the WebView.
        progress.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only the app's own API host gets the shared basic-auth credentials; a challenge
                // from any other host is cancelled.
                if (ServiceGenerator.getInstance().isOwnHost(host, view.getContext())) {
                    handler.proceed(HttpBasicAuthentication.username, HttpBasicAuthentication.password);
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Also runs after onReceivedError has loaded the local error page, so the WebView
                // becomes visible to show it.
                progress.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links to the apply page inside the job text start the in-app apply flow instead
                // of opening the page.
                if (checkIfJobHasLinkInText(url)) {
                    onApplyClicked();
                    return true;
                } else {
                    // Any link containing the designed-offer path opens the offer's own design
                    // link in FullScreenActivity, whatever the clicked URL was.
                    if (checkIfDesignedJobOffer(url)) {
                        // Open the designed job offer in full screen
                        Intent fullScreenIntent = new Intent(getActivity(), FullScreenActivity.class);
                        fullScreenIntent.putExtra("URL", jobOffer.getDesignLink());
                        fullScreenIntent.putExtra("type", jobOffer.getType());
                        startActivity(fullScreenIntent);
                        return true;
                    }
                }

                // Every other link is handed to an outside app; if no app can handle it, the error
                // is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No app opens " + url, e);
                }
                // Returns true on every path, so the WebView itself never navigates away from the
                // job page.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Stops the failed load and replaces it with the bundled
                // data_not_loaded_error.html page, which Util reads as a string; if reading fails,
                // the error is only logged.
                view.stopLoading();

                try {
                    view.loadDataWithBaseURL(null, Util.readFileAsString(getActivity(), "data_not_loaded_error.html"), "text/html", "utf-8", null);
                } catch (Exception exception) {
                    Log.e("JobFragment", "Exception while parsing banner HTML", exception);
                    Utils.INSTANCE.logException("JobFragment -> onReceivedError(): Exception while parsing banner HTML");
                }
            }
        });

        // JavaScript is enabled before the job link is loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(jobOffer.getLink());
    }

    private boolean checkIfDesignedJobOffer(String url) {
        // Substring match anywhere in the URL, including its query part.
        return url.contains("v5/job_offers");
    }

    private boolean checkIfJobHasLinkInText(String url) {
        return (url.contains("https://poslovi.taltenor.com/konkurs/")) || (url.contains("http://poslovi.taltenor.com/konkurs/"));
    }

    private void showHideJobApplyButton(final JobOffer jobOffer) {
        // Hides the button once more than a day, 24 × 3600 × 1000 = 86,400,000 ms, has passed
        // since a nonzero expiry date; for example, an expiry at T is still open at T + 86,400,000
        // ms and closed 1 ms later. An expiry date of 0 counts as no expiry.
        if (jobOffer.getExpiryDate() + (24 * 3600 * 1000) < System.currentTimeMillis() && jobOffer.getExpiryDate() != 0) {
            btnApply.setVisibility(View.GONE);

        } else if (jobOffer.getShowApplyButton() == null || jobOffer.getShowApplyButton() == true) {
            // A missing showApplyButton flag is treated as true.
            btnApply.setVisibility(View.VISIBLE);
        } else {
            btnApply.setVisibility(View.GONE);
        }
    }

    private void setSaveJobButton(final JobOffer jobOffer, final String trackCommandName) {
        boolean shouldCheck = shouldCheckSaveButton(jobOffer);
        // The icon is set from the offer's current state before the click listener is attached.
        setSaveButton(shouldCheck);
        toggleSaveJob.setOnClickListener(
                view -> {
                    onSaveJobClicked(trackCommandName);
                }
        );
    }

    private void setSaveButton(boolean isSaved) {
        toggleSaveJob.setImageResource(isSaved ? R.drawable.like_icon_enable : R.drawable.like_icon_disable);
    }

    private boolean shouldCheckSaveButton(JobOffer jobOffer) {
        // In saved-jobs mode every offer shows as saved without checking its own flag.
        if (mode == JobsMode.LOAD_SAVED_JOBS)
            return true;
        else
            return jobOffer.getSaved();
    }

    private Integer getJobId() {
        // Takes the last path segment and cuts it at any '?'. For example, a URL ending in
        // /12345?src=x gives the piece 12345?src=x; '?' is at index 5, so substring(0, 5) gives
        // 12345. Trailing empty segments are dropped by split, so a URL ending in a slash uses the
        // segment before it.
        String[] urlPieces = singleJobURL.split("/");
        Integer indexOfQuestionMark = urlPieces[urlPieces.length - 1].indexOf("?") == -1 ? urlPieces[urlPieces.length - 1].length() : urlPieces[urlPieces.length - 1].indexOf("?");
        try {

            return Integer.parseInt(urlPieces[urlPieces.length - 1].substring(0, indexOfQuestionMark));
        } catch (NumberFormatException nfe) {
            Utils.INSTANCE.logException("JobFragment -> getJobId(): " + nfe.getMessage());
        }

        // A segment that is not a number is logged, and -1 is returned as the id to fetch.
        return -1;
    }

    @Override
    public void onYesClicked() {
        // Yes in AlreadyAppliedDialog reruns the whole check, so the login and flag branches below
        // apply again.
        onApplyClicked();
    }

    private void onApplyClicked() {
        if (isLoggedIn()) {
            // Checked before the already-applied flag, so an offer past its limit only gets an
            // information dialog with no way to apply.
            if (jobs.get(position).getUserApplicationLimitExceeded()) {
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.dialog_already_applied_title)
                        .setMessage(R.string.dialog_already_applied_extended_message)
                        .create();

                dialog.setOnShowListener(dialogInterface -> {
                    if (getContext() != null) {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getContext().getResources().getColor(R.color.taltenor_orange));
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.taltenor_orange));
                    }
                });

                dialog.show();
            } else if (jobs.get(position).getAlreadyApplied()) {

                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.dialog_already_applied_title)
                        .setMessage(R.string.dialog_already_applied_message)
                        .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                            // Confirming a repeat application goes on to the normal apply path.
                            applyForJob(jobs.get(position));
                            dialogInterface.dismiss();
                        })
                        .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        })
                        .create();

                dialog.setOnShowListener(dialogInterface -> {
                    if (getContext() != null) {
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getContext().getResources().getColor(R.color.taltenor_orange));
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.taltenor_orange));
                    }
                });

                dialog.show();
            } else {
                // An offer not yet applied for goes straight to applying.
                applyForJob(jobs.get(position));
            }

        } else {
            Toast.makeText(getActivity(), R.string.login_to_apply_for_a_job, Toast.LENGTH_LONG).show();
            // The login result comes back to onActivityResult under code 14, which reruns this
            // method.
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 14);
        }
    }

    private void applyForJob(JobOffer jobOffer) {
        // A null isExternal counts as internal.
        if ((jobOffer.getIsExternal() != null) && (jobOffer.getIsExternal())) {// External job offers are applied for on the employer's site

            // Only the positive button acts; the negative button just closes the dialog.
            final DialogInterface.OnClickListener listener = (dialog, clicked) -> {
                switch (clicked) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final String applyLink = jobOffer.getApplyLink();
                        // The visit is recorded before the browser opens, and the link is opened
                        // only while the fragment still has an activity.
                        sendVisitedExternalJob(jobOffer.getId().toString());

                        if (getActivity() != null) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(applyLink)));
                        }
                        break;
                }
            };

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            TextView textView = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setText(getLeavingAppMessage(jobOffer.getApplyLink()));

            AlertDialog dialog = alertDialogBuilder
                    .setTitle(getResources().getString(R.string.you_are_leaving_app))
                    .setMessage(getLeavingAppMessage(jobOffer.getApplyLink()))
                    .setPositiveButton(getResources().getString(R.string.external_apply), listener)
                    .setNegativeButton(getResources().getString(R.string.external_apply_cancel), listener)
                    .create();

            dialog.setOnShowListener(dialogInterface -> {
                if (getContext() != null) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getContext().getResources().getColor(R.color.taltenor_orange));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getContext().getResources().getColor(R.color.taltenor_orange));
                }
            });
            dialog.show();
            // Moves focus back to the apply button while the dialog is shown.
            btnApply.requestFocus();
        } else {
            // Must be set before launch, because the launcher callback updates this offer when
            // ApplyingActivity returns RESULT_OK.
            currentJobOffer = jobOffer;
            Intent intent = new Intent(getActivity(), ApplyingActivity.class);
            intent.putExtra("job_offer", jobOffer);
            applyingActivityLauncher.launch(intent);
        }
    }

    private void onSaveJobClicked(final String trackCommandName) {
        // Login here is checked through SessionManager; without a session the user is sent to
        // LoginActivity with code 15.
        if (SessionManager.Companion.getInstance(getActivity()).isLoggedIn()) {
            // The star is hidden and the spinner shown until the request's onNext or onError
            // restores them.
            toggleSaveJob.setVisibility(View.INVISIBLE);
            progressSave.setVisibility(View.VISIBLE);
            sendEvent("ekran_oglasa", "button_press", trackCommandName);

            // The offer's saved flag picks the request: a saved offer is unsaved, and any other
            // offer is saved.
            if (jobs.get(position).getSaved()) {
                JobOffersService service = ServiceGenerator.getInstance().createService(JobOffersService.class, getActivity());
                service.unsaveJob(jobs.get(position).getId())
                        .compose(RxLifecycle.bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<ServerResponse>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Clears the offer's saving flag before restoring the star and
                                // spinner.
                                jobs.get(position).setSaving(false);
                                toggleSaveJob.setVisibility(View.VISIBLE);
                                progressSave.setVisibility(View.GONE);

                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }

                                Toast.makeText(getActivity(), R.string.job_unsuccessfully_saved, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onNext(ServerResponse response) {
                                if (getActivity() == null || getActivity().isFinishing()) {
                                    return;
                                }

                                if (response.isSuccessful()) {
                                    // The flag and icon change only after the server reports
                                    // success, so a failed request leaves the offer marked as
                                    // saved.
                                    jobs.get(position).setSaved(false);
                                    setSaveButton(false);
                                    Toast.makeText(getActivity(), R.string.job_successfully_deleted_from_saved_jobs_list, Toast.LENGTH_SHORT).show();

                                    if (mode == JobsMode.LOAD_SAVED_JOBS) {
                                        // In saved-jobs mode an unsaved offer is removed from the
                                        // shared list, and the adapter is notified so that lists
                                        // reading the same data refresh.
                                        jobs.remove(position);
                                        if (jobAdapter != null)
                                            jobAdapter.notifyBothDataChanged();
                                    }

                                } else {
                                    Toast.makeText(getActivity(), R.string.job_unsuccessfully_saved, Toast.LENGTH_SHORT).show();
                                }

                                // Restores the star in place of the spinner for both success and
                                // failure responses.
                                toggleSaveJob.setVisibility(View.VISIBLE);
                                progressSave.setVisibility(View.GONE);
                            }
                        });
                return;
            }

            JobOffersService service = ServiceGenerator.getInstance().createService(JobOffersService.class, getActivity());
            // Reached only for offers not yet saved, because the unsave branch returns early.
            service.saveJob(jobs.get(position).getId())
                    .compose(RxLifecycle.bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ServerResponse>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            toggleSaveJob.setVisibility(View.VISIBLE);
                            progressSave.setVisibility(View.GONE);

                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            Toast.makeText(getActivity(), R.string.job_unsuccessfully_saved, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(ServerResponse response) {
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            if (response.isSuccessful()) {
                                // The offer is marked saved only on a successful response.
                                jobs.get(position).setSaved(true);
                                setSaveButton(true);
                                Toast.makeText(getActivity(), R.string.job_successfully_saved, Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(getActivity(), R.string.job_unsuccessfully_saved, Toast.LENGTH_SHORT).show();
                            }

                            toggleSaveJob.setVisibility(View.VISIBLE);
                            progressSave.setVisibility(View.GONE);
                        }
                    });
        } else {
            Toast.makeText(getActivity(), R.string.login_to_save_job, Toast.LENGTH_LONG).show();
            // Code 15 makes onActivityResult retry the save after a successful login.
            startActivityForResult(new Intent(getActivity(), LoginActivity.class), 15);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, and any result that is not RESULT_OK, are ignored.
        switch (requestCode) {
            // Login requested by the apply button
            case 14:
                if (resultCode == Activity.RESULT_OK) {
                    onApplyClicked();
                }
                break;
            // Login requested by the save button
            case 15:
                if (resultCode == Activity.RESULT_OK) {
                    onSaveJobClicked("sacuvaj_zvezdica");
                }
                break;
        }
    }
}
