/*
 * Shows a paged list of job offers fetched from remote services, choosing the source by a
 * JobsMode: a caller's search filter, the first saved search from the local database, or the
 * latest offers. On the first view creation it shows a splash screen or progress bar, settles mode
 * and filter, and loads. Requests run on the io scheduler, and results arrive on the main thread.
 * Each result builds a new EndlessJobsAdapter for the list, then asks the presenter for saved and
 * read job ids. Mode, title, origin and sort mode are kept in the Bundle, and the filter is kept
 * as JSON in preferences.
 */
package com.taltenor.poslovi.fragment.job;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solvidor.module.util.EventHelper;
import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.domain.BannerSettings;
import com.taltenor.poslovi.domain.JobOffers;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.fragment.menu.BaseMenuAdapter;
import com.taltenor.poslovi.presenter.JobsFragmentPresenter;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.services.retrofit.BannerCheckService;
import com.taltenor.poslovi.services.retrofit.JobOffersService;
import com.taltenor.poslovi.services.retrofit.LatestJobOffersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.util.PreferencesManager;
import com.taltenor.poslovi.util.PrefsUtil;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JobsFragment extends TaltenorFragment {

    private static final String TAG = "JobsFragment";
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in restoreState.
     */
    private static final String MODE_KEY = "MODE_KEY";
    private static final String MODE_FROM = "MODE_FROM";
    private static final String MODE_SORT = "MODE_SORT";
    private static final String TITLE_KEY = "TITLE_KEY";
    /**
     * Prefix only; the full preferences key also appends from and mode, so each origin and mode
     * pair keeps its own stored filter.
     */
    private static final String JOB_OFFERS_FILTER_KEY = "JOB_OFFERS_FILTER_KEY";
    /**
     * Values callers may pass to setFrom; whichever is used becomes part of the stored filter's
     * preferences key.
     */
    public static final String COMES_FROM_COMPANY = "comesFromCompany";
    public static final String COMES_FROM_MAIN = "comesFromMain";
    public static final String COMES_FROM_SEARCH = "comesFromSearch";

    /**
     * Created anew on every onCreateView with this fragment; after each non-empty load its
     * getSavedAndReadJobsIds is called.
     */
    JobsFragmentPresenter presenter;

    private LinearLayout content;
    private MenuItem btnSort;
    private ListView jobsList;
    private LinearLayout progress;
    private TextView txtTitle;
    private TextView txtItemCounter;
    private String title;
    private String from;
    /**
     * Default mode; setMode or restoreState can replace it before onCreateView runs its first
     * load.
     */
    private JobsMode mode = JobsMode.LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER;
    private EndlessJobsAdapter endlessJobsAdapter;
    /**
     * 0 means the default icon with no order chosen here, 1 ascending, 2 descending; it drives the
     * sort icon and the cycle in setSortListener.
     */
    private int sortMode = 0;
    /**
     * Null until set by setFilter, restoreState, the saved-search lookup or the fallback in
     * onCreateView.
     */
    private JobOffersFilter filter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Analytics event for each creation of this view.
        EventHelper.Companion.getInstance().logCustomLog("f4", "jobs_fragment", "Jobs Fragment");

        // Inflated with a null parent, so the layout is not attached to container here; the
        // fragment machinery attaches the returned view.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_jobs, null);

        initViews(rootView);
        presenter = new JobsFragmentPresenter(this);
        //save state for orientation change
        restoreState(savedInstanceState);

        // firstOnCreateCall is inherited and set false just below; later view creations reuse the
        // existing adapter instead of fetching again.
        if (firstOnCreateCall) {

            //set mode and filter according to saved preferences...
            showProgressOrSplashscreen();

            // May switch mode to LOAD_LATEST_JOBS when the database yields no saved searches or
            // throws.
            if (mode == JobsMode.LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER)
                loadLastSavedSearchFilter();

            // Fallback filter built with the current mode, so after a failed saved-search lookup
            // it carries LOAD_LATEST_JOBS.
            if (filter == null)
                filter = new JobOffersFilter(1, 30, null, null, null, null, mode, null);

            loadJobsDependOnMode();
        } else {
            // Reattaches the adapter kept from the earlier load, with no network request.
            recreateView();
        }

        firstOnCreateCall = false;

        setHighlightedMenuItem();
        setMainActivityTitle(getResources().getString(R.string.job_offers));
        // Installed on every view creation because txtTitle is a fresh view each time.
        setUpTitleToast();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The enum is stored as a Serializable; restoreState treats its absence as no saved state
        // at all.
        outState.putSerializable(MODE_KEY, mode);
        outState.putString(TITLE_KEY, title);
        outState.putString(MODE_FROM, from);
        outState.putInt(MODE_SORT, sortMode);
        // The filter goes to preferences, not the Bundle; e.g. from "comesFromMain" and mode
        // LOAD_LATEST_JOBS give key "JOB_OFFERS_FILTER_KEYcomesFromMainLOAD_LATEST_JOBS", and a
        // null from is concatenated as "null".
        if (filter != null)
            PreferencesManager.getInstance(getContext()).setStringValue(JOB_OFFERS_FILTER_KEY + from + mode, new Gson().toJson(filter));

        super.onSaveInstanceState(outState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        JobsMode modeTmp = (JobsMode) savedInstanceState.getSerializable(MODE_KEY);
        // Only a saved mode triggers restoring; otherwise values set through the setters stay in
        // place.
        if (modeTmp != null) {
            mode = modeTmp;
            title = savedInstanceState.getString(TITLE_KEY);
            from = savedInstanceState.getString(MODE_FROM);
            sortMode = savedInstanceState.getInt(MODE_SORT);
            // Read only after from and mode are restored, because the key is built from both and
            // must match the one written on save.
            String filterJson = PreferencesManager.getInstance(getContext()).getStringValue(JOB_OFFERS_FILTER_KEY + from + mode, "");
            filter = new Gson().fromJson(filterJson, JobOffersFilter.class);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opts into the options menu so onCreateOptionsMenu runs and adds the sort button.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_jobs, menu);
        btnSort = menu.findItem(R.id.action_sort);

        // Restores the icon to match sortMode after recreation; any other value keeps the icon
        // from the menu resource.
        switch (sortMode) {
            case 0:
                btnSort.setIcon(R.drawable.calendar_default);
                break;
            case 1:
                btnSort.setIcon(R.drawable.calendar_down);
                break;
            case 2:
                btnSort.setIcon(R.drawable.calendar_up);
                break;
        }

        // Must follow findItem, since the listener is attached to btnSort; it is reattached on
        // each menu inflation.
        setSortListener();
    }

    private void initViews(ViewGroup rootView) {
        progress = rootView.findViewById(R.id.progress);
        content = rootView.findViewById(R.id.fragment_content);
        jobsList = rootView.findViewById(R.id.jobs_list);
        txtTitle = rootView.findViewById(R.id.title);
        txtItemCounter = rootView.findViewById(R.id.item_counter);
    }

    public void setMode(JobsMode mode) {
        this.mode = mode;
    }

    public void setFilter(JobOffersFilter filter) {
        this.filter = filter;
    }

    @Override
    public void hardwareSearchClicked() {
        // The hardware search key behaves exactly like the in-app search button.
        searchAppButtonClicked();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // isActive is an inherited flag cleared when the fragment is destroyed.
        isActive = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        String fragmentName = "";
        // Picks the analytics screen name; only these four modes are accepted, and any other, such
        // as SHOW_SINGLE_JOB, makes onStart throw.
        switch (mode) {
            case LOAD_JOBS_BY_SEARCH_FILTER:
                fragmentName += getResources().getString(R.string.jobs_fragment_mode_load_jobs_by_search_filter);
                break;
            case LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER:
                fragmentName += getResources().getString(R.string.jobs_fragment_mode_load_jobs_by_last_saved_search_filter);
                break;
            case LOAD_LATEST_JOBS:
                fragmentName += getResources().getString(R.string.jobs_fragment_mode_load_latest_jobs);
                break;
            case LOAD_COMPANY_JOBS:
                fragmentName += getResources().getString(R.string.jobs_fragment_mode_load_company_jobs);
                break;
            default:
                throw new IllegalStateException("Undefined jobs fragment mode!");
        }

        sendScreenView(fragmentName);

        // -1 means no position was stored; a stored one is applied once and then reset so later
        // starts do not jump again.
        int position = PreferencesManager.getInstance(getContext()).getIntValue("LastViewedJob", -1);
        if (position != -1) {
            jobsList.setSelection(position);
            PreferencesManager.getInstance(getContext()).setIntValue("LastViewedJob", -1);
        }
        // Clears the adapter's flag on each start; before the first load finishes there is no
        // adapter to reset.
        if (endlessJobsAdapter != null)
            endlessJobsAdapter.clickedBeforeNewWereAdded = false;

    }

    @Override
    public void searchAppButtonClicked() {
        sendEvent("ekran_kompanije", "button_press", "pretraga_lupa");
        SearchJobsFragment searchJobsFragment = new SearchJobsFragment();
        ((TaltenorMainActivity) getActivity()).showFragment(searchJobsFragment, false, true);
    }

    private void setHighlightedMenuItem() {
        ((TaltenorMainActivity) getActivity()).setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.JOBS.getPosition(getActivity().getApplication()));
    }

    /**
     * Reads saved searches synchronously on the calling thread and takes the first entry of the
     * list as the title and filter. The helper is closed on both the success and the exception
     * path. An exception leaves filters null, which is then handled like an empty list.
     */
    private void loadLastSavedSearchFilter() {

        DatabaseOpenHelper dbHelper = null;
        List<SavedJobOfferFilter> filters = null;

        try {
            dbHelper = new DatabaseOpenHelper(getActivity());
            filters = dbHelper.loadPreviousJobSearches();
            dbHelper.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception while loading filters!", e);
            Utils.INSTANCE.logException("JobsFragment -> loadLastSavedSearchFilter(): Exception while loading filters!");
            if (dbHelper != null)
                dbHelper.close();
        }

        if (filters != null && filters.size() > 0) {
            title = filters.get(0).getDescription();
            filter = filters.get(0).getFilter();

        } else {
            // With nothing saved, the screen falls back to the latest offers.
            mode = JobsMode.LOAD_LATEST_JOBS;
        }
    }


    /**
     * Search and latest modes show title or a default string; the saved-search mode always
     * prefixes its label to title; other modes leave the title text as it is.
     */
    private void setFragmentTitle() {
        switch (mode) {
            case LOAD_JOBS_BY_SEARCH_FILTER:
                setFoundJobsTitle();
                txtTitle.setText(title == null ? getResources().getString(R.string.job_search_all) : title);
                break;
            case LOAD_LATEST_JOBS:
                setFoundJobsTitle();
                txtTitle.setText(title == null ? getResources().getString(R.string.jobs_last_24_hours) : title);
                break;
            case LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER:
                setFoundJobsTitle();
                txtTitle.setText(getResources().getString(R.string.search_results_by_last_saved_search) + ": " + title);
                break;
            default:
                break;
        }
    }

    private void setFoundJobsTitle() {
        if (endlessJobsAdapter != null) {
            // The count is the total found rows reported with the loaded offers, not the number of
            // rows currently in the list.
            txtItemCounter.setText(String.valueOf(endlessJobsAdapter.getJobsAdapter().getJobOffers().getFoundRows()));
            txtItemCounter.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Sends the filter as a query map; bindUntilFragmentEvent(DETACH) ends the subscription when
     * the fragment detaches, so callbacks stop after that.
     */
    private void loadJobsBySearchFilter() {
        ServiceGenerator
                .getInstance()
                .createService(JobOffersService.class, getActivity())
                .getJobOffers(filter.getFilterMap())
                .compose(RxLifecycle.bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JobOffers>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // exceptionWhileLoading is inherited; only the message is passed on, so
                        // the original exception type and stack trace are dropped.
                        exceptionWhileLoading(new Exception(throwable.getMessage()), null, null);
                    }

                    @Override
                    public void onNext(JobOffers offers) {

                        // The callback can arrive after the activity is gone, and every branch
                        // below needs it.
                        if (getActivity() == null || getActivity().isFinishing() || offers == null)
                            return;

                        try {
                            //if there isn't results for searching filter, show toast or go to search
                            if (offers.getJobOffers() == null || offers.getJobOffers().size() == 0) {
                                // An empty page goes to the mode-specific no-results handling
                                // instead of showing an empty list.
                                thereIsNoResults();
                            } else {
                                // Replaces any earlier adapter, so a reload such as a sort change
                                // starts the list afresh.
                                setUpEndlessJobsAdapter(offers);
                                presenter.getSavedAndReadJobsIds();
                            }
                        } catch (Exception e) {
                            // Exceptions thrown while building the UI are logged here and go no
                            // further, so they never reach onError.
                            Utils.INSTANCE.logException("JobsFragment -> loadJobsBySearchFilter(): " + e.getMessage());
                        }
                    }
                });

    }

    private void setUpTitleToast() {
        if (txtTitle != null) {
            // Tapping the title shows its whole text in a long toast; an empty title shows
            // nothing.
            txtTitle.setOnClickListener(v -> {
                String message = ((TextView) v).getText().toString();
                if (message.length() > 0) {
                    //show toast to display full title
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }



    public void setTitle(String title) {
        this.title = title;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    private void setSortListener() {
        // Each tap cycles 0 to 1 (asc), 1 to 2 (desc) and 2 back to 1, so once tapped the order
        // never returns to the default 0. filter must be non-null here; onCreateView sets it
        // before the menu can be used.
        btnSort.setOnMenuItemClickListener(item -> {
            if (sortMode == 0) {
                sortMode = 1;
                filter.setSort("asc");
                item.setIcon(R.drawable.calendar_down);

            } else if (sortMode == 1) {
                sortMode = 2;
                filter.setSort("desc");
                item.setIcon(R.drawable.calendar_up);

            } else {
                sortMode = 1;
                filter.setSort("asc");
                item.setIcon(R.drawable.calendar_down);
            }

            // set controller page to 1
            filter.setPage(1);

            // show loading before job offers load
            content.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            loadJobsDependOnMode();

            return true;
        });
    }


    //depending on current jobs mode call appropriate loading method...
    private void loadJobsDependOnMode() {
        // Both search modes use the filter-based service; any other mode starts no request here.
        switch (mode) {
            case LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER:
            case LOAD_JOBS_BY_SEARCH_FILTER:
                loadJobsBySearchFilter();
                break;
            case LOAD_LATEST_JOBS:
                loadLatestJobs();
                break;
        }
    }

    /**
     * Same flow as loadJobsBySearchFilter against the latest-offers service, with the title chosen
     * from the status returned with the offers.
     */
    private void loadLatestJobs() {
        ServiceGenerator
                .getInstance()
                .createService(LatestJobOffersService.class, getActivity())
                .getLatestJobOffers(filter.getFilterMap())
                .compose(RxLifecycle.bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JobOffers>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        exceptionWhileLoading(new Exception(throwable.getMessage()), null, null);
                    }

                    @Override
                    public void onNext(JobOffers offers) {
                        if (getActivity() == null || getActivity().isFinishing() || offers == null)
                            return;

                        try {
                            List jobOffers = offers.getJobOffers();

                            //if there aren't results for the days given by the status
                            if (jobOffers == null || jobOffers.size() == 0)
                                thereIsNoResults();
                            else {

                                // The status gives the time window the server used, e.g.
                                // TWO_DAYS_AGO gives the two-day title; any other status leaves
                                // title unchanged.
                                switch (offers.getStatus()) {
                                    case JobOffers.ResultStatus.TODAY:
                                        title = getResources().getString(R.string.last_24_hours_offers);
                                        break;
                                    case JobOffers.ResultStatus.TWO_DAYS_AGO:
                                        title = getResources().getString(R.string.last_two_days_offers);
                                        break;
                                    case JobOffers.ResultStatus.THREE_DAYS_AGO:
                                        title = getResources().getString(R.string.last_three_days_offers);
                                        break;
                                    case JobOffers.ResultStatus.SEVEN_DAYS_AGO:
                                        title = getResources().getString(R.string.last_seven_days_offers);
                                        break;
                                }

                                setUpEndlessJobsAdapter(offers);
                                presenter.getSavedAndReadJobsIds();
                            }
                        } catch (Exception e) {
                            Utils.INSTANCE.logException("JobsFragment -> loadLatestJobs(): " + e.getMessage());
                        }
                    }
                });
    }

    private void setUpEndlessJobsAdapter(JobOffers offers) {
        // Each call builds a fresh adapter with the current mode and filter and attaches it to the
        // list.
        endlessJobsAdapter = new EndlessJobsAdapter(offers, (TaltenorMainActivity) getActivity(), this, mode, filter);
        initJobsList();
    }

    /**
     * A plain search shows a toast and goes back, latest mode opens the search screen, and a saved
     * search does both a toast and the search screen. Then it hides the splash screen or progress
     * without a banner check, title or counter.
     */
    private void thereIsNoResults() {
        switch (mode) {

            case LOAD_JOBS_BY_SEARCH_FILTER:
                Toast.makeText(getActivity(), R.string.no_results_for_this_search, Toast.LENGTH_LONG).show();
                if (getActivity() != null) getActivity().onBackPressed();
                break;
            case LOAD_LATEST_JOBS:
                ((TaltenorMainActivity) getActivity()).showFragment(new SearchJobsFragment(), false, false);
                break;
            case LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER:
                Toast.makeText(getActivity(), R.string.no_results_for_last_saved_search, Toast.LENGTH_LONG).show();
                ((TaltenorMainActivity) getActivity()).showFragment(new SearchJobsFragment(), false, false);
                break;
        }

        removeProgressOrSplashscreenAndShowContent(false, false, false);
    }


    /**
     * Public so content can be revealed with optional banner check, title and counter; the splash
     * screen and progress are always hidden first.
     */
    public void removeProgressOrSplashscreenAndShowContent(boolean shouldCheckBanner, boolean shouldSetFragmentTitle, boolean shouldShowItemCounter) {
        //remove splash screen or progress
        ((TaltenorMainActivity) getActivity()).splashScreenOff();
        progress.setVisibility(View.GONE);

        if (shouldSetFragmentTitle)
            setFragmentTitle();

        if (shouldShowItemCounter)
            txtItemCounter.setVisibility(View.VISIBLE);

        content.setVisibility(View.VISIBLE);

        if (shouldCheckBanner) {
            checkBanner();
        }
    }

    /**
     * Check banner type for app
     */
    private void checkBanner() {
        // Requests the banner type; the response is checked only against a closing activity, and
        // an error leaves the screen unchanged.
        ServiceGenerator
                .getInstance()
                .createService(BannerCheckService.class, getActivity())
                .check()
                .compose(RxLifecycle.bindUntilFragmentEvent(lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BannerSettings.BannerType>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onNext(BannerSettings.BannerType response) {
                        if (getActivity() == null || getActivity().isFinishing())
                            return;
                    }
                });
    }


    private void showProgressOrSplashscreen() {
        //show splash screen for first loading of jobs fragment
        if (PrefsUtil.shouldShowSplashScreen(getActivity())) {
            ((TaltenorMainActivity) getActivity()).splashScreenOn();
            PrefsUtil.setShouldShowSplashScreen(false, getActivity());
        } else {
            progress.setVisibility(View.VISIBLE);
        }
    }

    private void recreateView() {
        // Shows and at once hides the progress, reattaching the adapter kept in the field; if no
        // load has delivered yet, that adapter is null and the list stays empty.
        showProgressOrSplashscreen();
        initJobsList();

        // Unlike the no-results path, this sets the title and checks the banner.
        removeProgressOrSplashscreenAndShowContent(true, true, false);
    }


    private void initJobsList() {
        // The adapter also handles item clicks, so both must point at the same instance.
        jobsList.setAdapter(endlessJobsAdapter);
        jobsList.setOnItemClickListener(endlessJobsAdapter);
    }

    /**
     * Casts the list's adapter, so it needs initJobsList to have set an EndlessJobsAdapter; the
     * notify redraws rows with the new read ids.
     */
    public void setReadJobsIds(List<Integer> readJobsIds) {
        ((EndlessJobsAdapter) jobsList.getAdapter()).setReadJobsIds(readJobsIds);
        ((EndlessJobsAdapter) jobsList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 15 is handled; endlessJobsAdapter must already exist.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {

            // save job after login
            endlessJobsAdapter.getJobsAdapter().saveJobAfterLogin();

            // The reload is posted to the main thread to run after 100 ms instead of immediately.
            new Handler().postDelayed(this::loadJobsDependOnMode, 100L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws rows of a non-empty adapter on each resume; no data is fetched.
        if (endlessJobsAdapter != null && endlessJobsAdapter.getCount() > 0) {
            endlessJobsAdapter.notifyDataSetChanged();
        }
    }

}
