/*
 * Feeds a pager with one JobFragment per job offer. Each fragment gets the whole offer list, its
 * own position, the mode and the shared JobsAdapter. The saveState override keeps the pager from
 * carrying fragment state across saves.
 */
package com.taltenor.poslovi.fragment.job;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.taltenor.poslovi.domain.JobOffers;

public class JobFragmentsAdapter extends FragmentStatePagerAdapter {

    private JobOffers jobOffers;
    private JobsMode mode;
    private JobsAdapter jobsAdapter;

    public JobFragmentsAdapter(FragmentManager mgr, JobOffers jobOffers, JobsMode mode, JobsAdapter jobsAdapter) {
        super(mgr);
        this.jobOffers = jobOffers;
        this.mode = mode;
        this.jobsAdapter = jobsAdapter;
    }

    @Override
    public Fragment getItem(int pos) {
        // A fresh fragment is built for each requested position, and the page count follows the
        // size of the offer list.
        JobFragment jobFragment = new JobFragment();
        jobFragment.setFrom("comesFromAdapter");
        jobFragment.setJobs(jobOffers.getJobOffers());
        jobFragment.setPosition(pos);
        jobFragment.setMode(this.mode);
        jobFragment.setJobAdapter(this.jobsAdapter);
        return jobFragment;
    }

    @Override
    public int getCount() {
        return jobOffers.getJobOffers().size();
    }

    // Saved fragment states are discarded; nothing is restored.
    @Override
    public Parcelable saveState() {
        // The superclass state is cleared before it is dropped, so none of it is kept.
        Bundle bundle = (Bundle) super.saveState();
        if (bundle != null) {
            bundle.clear();
        }
        return null;
    }
}
