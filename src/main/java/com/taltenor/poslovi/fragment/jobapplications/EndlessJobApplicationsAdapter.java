/*
 * Wraps JobApplicationsAdapter in a CWAC EndlessAdapter so the list fetches further pages as the
 * user scrolls. Loading is switched on only when the first batch holds at least 20 items.
 * cacheInBackground then advances the shared pagination filter, fetches that page synchronously
 * with the session token and keeps the result. appendCachedData passes that batch to the wrapped
 * adapter. A page shorter than 20 items stops further loading.
 */
package com.taltenor.poslovi.fragment.jobapplications;

import com.lorlerex.session.SessionManager;
import com.commonsware.cwac.endless.EndlessAdapter;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.JobApplication;
import com.taltenor.poslovi.domain.JobApplications;
import com.taltenor.poslovi.services.filters.PaginationFilter;
import com.taltenor.poslovi.services.retrofit.JobApplicationsService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class EndlessJobApplicationsAdapter extends EndlessAdapter {
    private JobApplicationsFragment jobApplicationsFragment;
    private PaginationFilter paginationFilter;
    private List<JobApplication> nextBatchOfJobApplications;

    public EndlessJobApplicationsAdapter(JobApplications jobApplications, JobApplicationsFragment jobApplicationsFragment,
                                  PaginationFilter paginationFilter) {
        super(jobApplicationsFragment.getActivity(), new JobApplicationsAdapter(jobApplications, jobApplicationsFragment), R.layout.pending, shouldTryToLoadMoreData(jobApplications.getJobApplications()));
        this.jobApplicationsFragment = jobApplicationsFragment;
        this.paginationFilter = paginationFilter;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        // The page is advanced before the request, so the first call fetches the page after the
        // initial one; the filter object comes from the presenter, so it keeps the advanced page.
        paginationFilter.nextPage();

        // synchronous construction of service
        JobApplicationsService jobApplicationsService = ServiceGenerator.getInstance()
                .createService(JobApplicationsService.class, jobApplicationsFragment.getActivity());

        // synchronous service call
        Call<JobApplications> jobApplicationsCall = jobApplicationsService.getApplicationsCall(SessionManager.Companion.getInstance(jobApplicationsFragment.getContext()).getUser().getToken(),
                paginationFilter.getPerPage().toString(), paginationFilter.getPage().toString());
        Response<JobApplications> response = jobApplicationsCall.execute();

        // Held until appendCachedData hands it to the wrapped adapter.
        nextBatchOfJobApplications = response.body().getJobApplications();

        // a full page means there may be more to load
        return nextBatchOfJobApplications.size() >= 20;
    }

    @Override
    protected void appendCachedData() {
        // The wrapped adapter is the JobApplicationsAdapter created in the constructor.
        JobApplicationsAdapter appAdapter = (JobApplicationsAdapter)getWrappedAdapter();
        appAdapter.appendNewlyLoadedJobApplications(nextBatchOfJobApplications);
    }

    /**
     * Example: a first batch of 20 items shows the pending row and starts loading, while a batch
     * of 19 treats the list as complete.
     */
    private static boolean shouldTryToLoadMoreData(List<JobApplication> jobApplications) {
        return jobApplications.size() >= 20;
    }
}
