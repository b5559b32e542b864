/*
 * Shows the signed-in user's sent job applications in an endlessly scrolling list, with a total
 * count. On view creation it builds a presenter. If the user is logged in, it asks the presenter
 * for the applications and highlights the applications menu entry. Otherwise it opens
 * LoginActivity for a result and repeats the request when the login returns RESULT_OK.
 * showJobApplications builds the endless adapter around the presenter's pagination filter and sets
 * the counter.
 */
package com.taltenor.poslovi.fragment.jobapplications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.LoginActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.JobApplications;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.fragment.menu.BaseMenuAdapter;
import com.taltenor.poslovi.presenter.JobApplicationsPresenter;

public class JobApplicationsFragment extends TaltenorFragment {
    private static final String TAG = "JobApplicationsFragment";

    /**
     * Replaced every time showJobApplications runs.
     */
    private EndlessJobApplicationsAdapter jobApplicationsAdapter;
    /**
     * Rebuilt on each view creation; its pagination filter is shared with the endless adapter.
     */
    private JobApplicationsPresenter jobApplicationPresenter;

    private static final int LOGIN_TO_VIEW = 13;

    private TextView txtTitle;
    private TextView txtItemCounter;
    private ListView listJobApplications;
    private LinearLayout content;
    private LinearLayout progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        EventHelper.Companion.getInstance().logCustomLog("f7", "job_applications_fragment", "Job Applications Fragment");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_job_applications, null);

        txtTitle = view.findViewById(R.id.title);
        txtItemCounter = view.findViewById(R.id.item_counter);
        content = view.findViewById(R.id.fragment_content);
        progress = view.findViewById(R.id.progress);
        listJobApplications = view.findViewById(R.id.job_applications_list);

        jobApplicationPresenter = new JobApplicationsPresenter(this);

        txtTitle.setText(R.string.sent_applications);

        // The list stays hidden behind the progress view until showProgress(false) runs.
        showProgress(true);

        if(isLoggedIn()) {
            jobApplicationPresenter.getJobApplications(super.getLoggedInUser());
            ((TaltenorMainActivity) getActivity()).setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.APPLICATIONS.getPosition(getActivity().getApplication()));
        } else {
            Toast.makeText(getContext(), R.string.sign_in, Toast.LENGTH_SHORT).show();
            // Request code 16 is the one onActivityResult matches.
            startActivityForResult(new Intent(getContext(), LoginActivity.class), 16);
        }

        setMainActivityTitle(getResources().getString(R.string.my_applications));

        return view;
    }

    public void showJobApplications(JobApplications jobApplications) {
        jobApplicationsAdapter = new EndlessJobApplicationsAdapter(jobApplications, this, jobApplicationPresenter.getPaginationFilter());
        listJobApplications.setAdapter(jobApplicationsAdapter);
        // The counter shows the response's found-rows total, not the number loaded: a first page
        // of 20 with 57 found rows shows 57.
        txtItemCounter.setText(String.valueOf(jobApplications.getFoundRows()));
    }

    public void showProgress(final boolean show) {
        if (show) {
            progress.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            // The counter is made visible here but not hidden by showProgress(true), so once shown
            // it stays visible during later loading.
            txtItemCounter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 16) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // Login state is checked again, since RESULT_OK alone does not load the user.
                if(isLoggedIn()) {
                    jobApplicationPresenter.getJobApplications(super.getLoggedInUser());
                    ((TaltenorMainActivity) getActivity()).setHighlightedMenuItem(BaseMenuAdapter.MenuPosition.APPLICATIONS.getPosition(getActivity().getApplication()));
                }
            }
        }
    }
}
