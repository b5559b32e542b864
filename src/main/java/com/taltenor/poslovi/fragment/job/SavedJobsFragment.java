/*
 * Loads the saved jobs through SavedJobsFragmentPresenter and lists them with a counter and a sort
 * button in the toolbar menu. onCreateView binds the views, shows the progress panel and requests
 * data with the current sortMode; the refresh action and the sort button request it again the same
 * way. showSavedAndReadJobsData fills the list, the counter and the menu badge from the result,
 * and showProgress switches between the progress panel and the content. A "LastViewedJob" index
 * stored in preferences by JobsPagerFragment scrolls the list to that row once and is then reset.
 */
package com.taltenor.poslovi.fragment.job;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobOffers;
import com.taltenor.poslovi.domain.SavedJobs;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.fragment.menu.BaseMenuAdapter;
import com.taltenor.poslovi.presenter.SavedJobsFragmentPresenter;
import com.taltenor.poslovi.util.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Procita snimljene poslove i prikazuje ih koristeci klasu JobsAdapter.
 */
public class SavedJobsFragment extends TaltenorFragment {
    protected static final String TAG = "SavedJobsFragmentPresenter";
    private SavedJobsFragmentPresenter savedJobsPresenter;
    private JobsAdapter jobsAdapter;
    private ListView jobsList;
    private LinearLayout progress;
    private LinearLayout content;
    private TextView txtNoSavedJobs;
    private TextView txtItemCounter;
    /**
     * null until the sort button is first tapped, then "asc" or "desc"; it is passed unchanged to
     * the presenter and lives only as long as this fragment instance.
     */
    private String sortMode;
    private MenuItem btnSort;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventHelper.Companion.getInstance().logCustomLog("f6", "saved_jobs_fragment", "Saved Jobs Fragment");
        // Inflating with a null parent means the layout params declared on the layout's root
        // element are not applied against the container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_jobs, null);

        content = rootView.findViewById(R.id.fragment_content);
        progress = rootView.findViewById(R.id.progress);
        jobsList = rootView.findViewById(R.id.jobs_list);
        txtNoSavedJobs = rootView.findViewById(R.id.no_saved_jobs);
        txtItemCounter = rootView.findViewById(R.id.item_counter);

        // Progress is shown before the request, so the counter and content stay hidden until
        // showProgress(false) is called.
        showProgress(true);
        // A new presenter is made each time the view is created, bound to this fragment.
        savedJobsPresenter = new SavedJobsFragmentPresenter(this);
        savedJobsPresenter.getSavedAndReadJobsData(sortMode);

        setHighlightedMenuItem();
        setMainActivityTitle(getResources().getString(R.string.saved));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        sendScreenView(getResources().getString(R.string.jobs_fragment_mode_load_saved_jobs));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called and the sort button never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_saved_jobs, menu);

        btnSort = menu.findItem(R.id.action_sort);
        setSortListener();

        // The icon mirrors the current sortMode: default icon for null, down arrow for "asc", up
        // arrow for any other value.
        if (sortMode == null) {
            btnSort.setIcon(R.drawable.calendar_default);
        } else if ("asc".equals(sortMode)) {
            btnSort.setIcon(R.drawable.calendar_down);
        } else {
            btnSort.setIcon(R.drawable.calendar_up);
        }
    }

    @Override
    public void refreshItemClicked() {
        // A refresh repeats the request with the sort order already chosen.
        showProgress(true);
        savedJobsPresenter.getSavedAndReadJobsData(sortMode);
    }

    @Override
    public void searchAppButtonClicked() {
        sendEvent("ekran_kompanije", "button_press", "pretraga_lupa");
        SearchJobsFragment f = new SearchJobsFragment();
        if (getActivity() != null) {
            ((TaltenorMainActivity) getActivity()).showFragment(f, false, true);
        }
    }

    /**
     * Taps cycle null to "asc", then alternate "asc" and "desc"; the unsorted state cannot be
     * reached again.
     */
    private void setSortListener() {
        btnSort.setOnMenuItemClickListener(item -> {
            if (sortMode == null) {
                sortMode = "asc";
                item.setIcon(R.drawable.calendar_down);
            } else if (sortMode.equals("asc")) {
                sortMode = "desc";
                item.setIcon(R.drawable.calendar_up);
            } else {
                sortMode = "asc";
                item.setIcon(R.drawable.calendar_down);
            }

            // Unlike showProgress(true), this leaves the item counter visible while loading.
            content.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);

            savedJobsPresenter.getSavedAndReadJobsData(sortMode);

            return true;
        });
    }

    private void setHighlightedMenuItem() {
        if (getActivity() != null) {
            ((TaltenorMainActivity) getActivity()).setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.SAVED_JOBS.getPosition(getActivity().getApplication()));
        }
    }

    public void showSavedAndReadJobsData(SavedJobs savedJobs, List<Integer> readJobsIds) {
        List<JobOffer> savedJobOffers = savedJobs.getSaveJobOffers();
        // A null or empty list shows the no-saved-jobs text and sets both the counter and the menu
        // badge to 0; neither branch changes the progress panel.
        if (savedJobOffers == null || savedJobOffers.size() == 0) {
            jobsList.setVisibility(View.GONE);
            txtNoSavedJobs.setVisibility(View.VISIBLE);
            txtItemCounter.setText(String.valueOf(0));
            if (getActivity() != null) {
                ((TaltenorMainActivity) getActivity()).setMenuSavedJobsCount(0);
            }
        } else {
            // The offers are copied into a new list wrapped in JobOffers, with foundRows equal to
            // the number of saved offers.
            JobOffers jobOffers = new JobOffers();
            jobOffers.setFoundRows(savedJobOffers.size());
            jobOffers.setJobOffers(new ArrayList<>(savedJobOffers));
            jobsAdapter = new JobsAdapter(jobOffers, (TaltenorMainActivity) getActivity(), (JobsFragment) null, JobsMode.LOAD_SAVED_JOBS, null);
            // The read ids let the adapter show which saved offers were already opened.
            jobsAdapter.setReadOffers(readJobsIds);
            jobsList.setAdapter(jobsAdapter);
            // The adapter also handles row clicks.
            jobsList.setOnItemClickListener(jobsAdapter);
            jobsList.setVisibility(View.VISIBLE);
            txtNoSavedJobs.setVisibility(View.GONE);
            txtItemCounter.setText(String.valueOf(savedJobOffers.size()));

            if (getActivity() != null) {
                ((TaltenorMainActivity) getActivity()).setMenuSavedJobsCount(savedJobOffers.size());
            }

            // -1 means no stored index; for example, leaving the pager on page 3 selects row 3
            // here, and the value is reset to -1 so later loads keep their scroll position.
            int position = PreferencesManager.getInstance(getContext()).getIntValue("LastViewedJob", -1);
            if (position != -1) {
                jobsList.setSelection(position);
                PreferencesManager.getInstance(getContext()).setIntValue("LastViewedJob", -1);
            }
        }
    }

    /**
     * true hides the counter and content and shows progress; false does the reverse.
     */
    public void showProgress(boolean state) {
        if (state) {
            txtItemCounter.setVisibility(View.GONE);
            content.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
            txtItemCounter.setVisibility(View.VISIBLE);
            content.setVisibility(View.VISIBLE);
        }
    }
}
