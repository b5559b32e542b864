/*
 * Adds paging to the job list by wrapping a JobsAdapter in the CWAC EndlessAdapter. That adapter
 * shows a pending row at the end; when the row is reached, it calls cacheInBackground off the main
 * thread to fetch the next page, then appendCachedData on the main thread to add it. Pages hold 30
 * offers, and a shorter page stops further loading. The filter object is shared with the wrapped
 * adapter and is advanced one page per fetch.
 */
package com.taltenor.poslovi.fragment.job;

import android.view.View;
import android.widget.AdapterView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobOffers;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.services.retrofit.JobOffersService;
import com.taltenor.poslovi.services.retrofit.LatestJobOffersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class EndlessJobsAdapter extends EndlessAdapter implements AdapterView.OnItemClickListener {

    /**
     * Once any item is clicked, fetched batches are no longer appended; nothing in this class sets
     * it back to false.
     */
    public boolean clickedBeforeNewWereAdded = false;

    private List<JobOffer> nextBatchOfJobs;
    private TaltenorMainActivity activity;
    private JobsMode mode;
    private JobOffersFilter filter;

    public EndlessJobsAdapter(JobOffers jobs, TaltenorMainActivity activity, JobsFragment jobsFragment, JobsMode mode, JobOffersFilter filter) {
        // The last argument tells the base adapter whether to keep loading: an initial list of 12
        // offers shows no pending row, while a list of 30 does.
        super(activity, new JobsAdapter(jobs, activity, jobsFragment,mode, filter), R.layout.pending,
                shouldTryToLoadMoreData(jobs.getJobOffers()));
        this.activity = activity;
        this.filter = filter;
        this.mode = mode;
    }

    private static boolean shouldTryToLoadMoreData(List<JobOffer> jobOffers) {
        if (jobOffers.size() < 30) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void appendCachedData() {
        if (!clickedBeforeNewWereAdded) {
            JobsAdapter jobsAdapter = (JobsAdapter) getWrappedAdapter();
            jobsAdapter.appendNewlyLoadedJobs(nextBatchOfJobs);
        }
    }

    @Override
    protected boolean cacheInBackground() {

        boolean moreJobsAreLoaded = false;

        // The page is advanced before the request, so the call asks for the page after the one
        // already shown.
        filter.nextPage();

        try {

            // Both search-filter modes use the search service and the latest-jobs mode uses its
            // own service. Each sends the same filter map with a blocking execute call, which runs
            // on the base adapter's background thread.
            if (mode == JobsMode.LOAD_JOBS_BY_SEARCH_FILTER || mode == JobsMode.LOAD_JOBS_BY_LAST_SAVED_SEARCH_FILTER) {
                JobOffersService service = ServiceGenerator.getInstance().createService(JobOffersService.class, activity);
                Call<JobOffers> call = service.getJobOffersSync(filter.getFilterMap());

                Response<JobOffers> response = call.execute();
                JobOffers result = response.body();
                this.nextBatchOfJobs = result.getJobOffers();
            } else if (mode == JobsMode.LOAD_LATEST_JOBS) {
                LatestJobOffersService service = ServiceGenerator.getInstance().createService(LatestJobOffersService.class, activity);
                Call<JobOffers> call = service.getLatestJobOffersSync(filter.getFilterMap());

                Response<JobOffers> response = call.execute();
                JobOffers result = response.body();

                this.nextBatchOfJobs = result.getJobOffers();
            }

            // Fewer than 30 results marks the last page. Any exception, such as a network error or
            // a null body, goes on to the base adapter, which ends loading and appends no batch.
            if (nextBatchOfJobs.size() >= 30) {
                moreJobsAreLoaded = true;
            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return moreJobsAreLoaded;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
        // The flag is set before delegating, so a batch that arrives afterwards is not appended.
        clickedBeforeNewWereAdded = true;
        JobsAdapter jobsAdapter = (JobsAdapter) getWrappedAdapter();
        jobsAdapter.onItemClick(parent, v, position, id);
    }

    public void setReadJobsIds(List<Integer> readJobsIds) {
        JobsAdapter jobsAdapter = (JobsAdapter) getWrappedAdapter();
        jobsAdapter.setReadOffers(readJobsIds);
    }

    public JobsAdapter getJobsAdapter() {
        return (JobsAdapter) getWrappedAdapter();
    }
}
