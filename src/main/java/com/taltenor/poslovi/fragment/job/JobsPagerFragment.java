/*
 * Shows job offers as a swipeable pager, starting at a given index, and keeps the read state and
 * paging in step as the user swipes. newInstance packs the start index, offers, mode, read ids and
 * filter into a Bundle, and onCreate unpacks them and builds one JobsAdapter that the page adapter
 * and presenter share. onCreateView clamps the start index and installs a JobFragmentsAdapter. For
 * the first page and then for each selected page, it records the offer id, asks
 * JobsPagerFragmentPresenter to mark it read and, on the last page, lets the presenter load more
 * when JobsAdapter allows it. notifyDataSetChanged and notifyAndRefreshData use pager and
 * pagerAdapter, which exist only after onCreateView has built a non-empty pager.
 */
package com.taltenor.poslovi.fragment.job;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobOffers;
import com.taltenor.poslovi.fragment.TaltenorFragment;
import com.taltenor.poslovi.presenter.JobsPagerFragmentPresenter;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.util.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Prikazuje poslove u pager-u.
 *
 */

public class JobsPagerFragment extends TaltenorFragment implements TaltenorMainActivity.OnBackPressedListener {
    /**
     * Bundle keys shared by newInstance and onCreate; a key changed in one place but not the other
     * yields defaults or null on the reading side.
     */
    private static final String KEY_POSITION = "POSITION";
    private static final String KEY_JOB_OFFERS = "JOB_OFFERS";
    private static final String KEY_MODE = "MODE";
    private static final String KEY_READ_JOBS_IDS = "KEY_READ_JOBS_IDS";
    private static final String KEY_JOB_OFFERS_FILTER = "JOB_OFFERS_FILTER";

    private int position;
    private JobOffers jobOffers;
    private JobsAdapter jobsAdapter;
    private JobsMode mode;
    private List<Integer> readJobsIds;
    private JobOffersFilter filter;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;

    /**
     * Builds the fragment through its arguments Bundle, so the values are restored by onCreate
     * when the system recreates the fragment.
     */
    public static JobsPagerFragment newInstance(int position, JobOffers jobOffers, JobsMode mode, List<Integer> readJobsIds, JobOffersFilter filter) {
        JobsPagerFragment f = new JobsPagerFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        args.putSerializable(KEY_JOB_OFFERS, jobOffers);
        args.putSerializable(KEY_MODE, mode);
        args.putSerializable(KEY_JOB_OFFERS_FILTER, filter);
        // putIntegerArrayList needs an ArrayList, so the list passed in must be an ArrayList at
        // runtime or this cast throws ClassCastException; onCreate reads it back with
        // getSerializable, which works because ArrayList is Serializable.
        args.putIntegerArrayList(KEY_READ_JOBS_IDS, (ArrayList<Integer>) readJobsIds);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the defaults are start index 0, mode LOAD_JOBS_BY_SEARCH_FILTER and
        // null offers, read ids and filter.
        position = getArguments() != null ? getArguments().getInt(KEY_POSITION) : 0;
        jobOffers = getArguments() != null ? (JobOffers) getArguments().getSerializable(KEY_JOB_OFFERS) : null;
        mode = getArguments() != null ? (JobsMode) getArguments().getSerializable(KEY_MODE) : JobsMode.LOAD_JOBS_BY_SEARCH_FILTER;
        readJobsIds = getArguments() != null ? (List<Integer>) getArguments().getSerializable(KEY_READ_JOBS_IDS) : null;
        filter = getArguments() != null ? (JobOffersFilter) getArguments().getSerializable(KEY_JOB_OFFERS_FILTER) : null;
        // The single JobsAdapter made here is handed to buildAdapter and to presenter.addMoreJobs,
        // so offers loaded later reach the same adapter the pages read from.
        jobsAdapter = new JobsAdapter(jobOffers, (TaltenorMainActivity) getActivity(), this, mode, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_jobs_pager, container, false);

        // With no offers the empty layout is returned and pager, pagerAdapter and the page
        // listener are never set up.
        if (jobOffers.getJobOffers().size() == 0) {
            return rootView;
        }

        // Only the upper bound is clamped: with 5 offers a start index of 7 becomes 4.
        if (position >= jobOffers.getJobOffers().size()) {
            position = jobOffers.getJobOffers().size() - 1;
        }

        pager = rootView.findViewById(R.id.pager);
        pagerAdapter = buildAdapter();
        pager.setAdapter(pagerAdapter);
        // The listener is added only after this call, so the first page's paging check and read
        // marking are done explicitly just below rather than through onPageSelected.
        pager.setCurrentItem(position);

        final JobsPagerFragmentPresenter presenter = new JobsPagerFragmentPresenter(this);
        // Example: with 10 offers and start index 9, the pager opens on the last page and may load
        // more at once.
        if (position == jobOffers.getJobOffers().size() - 1) {
            if (jobsAdapter.shouldAddMoreJobs(position)) {
                presenter.addMoreJobs(jobsAdapter);
            }
        }

        // Ids are appended without a check, so returning to a page adds its id again.
        readJobsIds.add(jobOffers.getJobOffers().get(position).getId());
        presenter.markJobAsRead(jobOffers.getJobOffers().get(position));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // This parameter hides the field position, which keeps the start index and is not
                // updated by swiping.
                if (position == jobOffers.getJobOffers().size() - 1) {
                    if (jobsAdapter.shouldAddMoreJobs(position)) {
                        presenter.addMoreJobs(jobsAdapter);
                    }
                }

                readJobsIds.add(jobOffers.getJobOffers().get(position).getId());

                presenter.markJobAsRead(jobOffers.getJobOffers().get(position));
            }
        });

        return rootView;
    }

    /**
     * Each call makes a new JobFragmentsAdapter on the child fragment manager, so its pages are
     * nested in this fragment.
     */
    private PagerAdapter buildAdapter() {
        return (new JobFragmentsAdapter(getChildFragmentManager(), jobOffers, mode, jobsAdapter));
    }

    public void notifyDataSetChanged() {
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Replacing the adapter makes the pager rebuild its pages; the pager then returns to the field
     * position, which is the clamped start index, not the page last swiped to.
     */
    public void notifyAndRefreshData() {
        pagerAdapter = buildAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(position);
        notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // SavedJobsFragment reads this index to select its list row and then resets it to -1.
        // With no offers there is no pager, and no index is stored.
        if (pager != null)
            PreferencesManager.getInstance(getContext()).setIntValue("LastViewedJob", pager.getCurrentItem());
    }
}
