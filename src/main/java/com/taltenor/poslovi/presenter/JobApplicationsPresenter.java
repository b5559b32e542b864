/*
 * Loads the signed-in user's job applications one page at a time for JobApplicationsFragment. The
 * presenter keeps a PaginationFilter, starting at page 0 with 20 items per page, which the caller
 * can replace through setPaginationFilter before calling getJobApplications. Each call builds a
 * fresh service and sends the user's token with the page values as strings. It delivers the page
 * or the error to the fragment on the main thread and unsubscribes when the fragment detaches.
 */
package com.taltenor.poslovi.presenter;

import com.lorlerex.domain.User;
import com.taltenor.poslovi.domain.JobApplications;
import com.taltenor.poslovi.fragment.jobapplications.JobApplicationsFragment;
import com.taltenor.poslovi.services.filters.PaginationFilter;
import com.taltenor.poslovi.services.retrofit.JobApplicationsService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JobApplicationsPresenter extends BasePresenter {

    private JobApplicationsService jobsService;
    private JobApplicationsFragment jobApplicationsFragment;
    /**
     * Read when each request is built, so a filter set between calls decides which page the next
     * request fetches.
     */
    private PaginationFilter paginationFilter;
    protected static final String TAG = "JobApplicationsPresenter";

    public PaginationFilter getPaginationFilter() {
        return paginationFilter;
    }

    public void setPaginationFilter(PaginationFilter paginationFilter) {
        this.paginationFilter = paginationFilter;
    }

    public JobApplicationsPresenter(JobApplicationsFragment jobApplicationsFragment) {
        super(jobApplicationsFragment.getActivity());
        this.jobApplicationsFragment = jobApplicationsFragment;
        // Page numbering starts at 0, and each page asks for 20 applications.
        paginationFilter = new PaginationFilter(0, 20);
    }

    public void getJobApplications(User user) {
        // A null user returns at once, with no request and no change to the fragment's progress
        // indicator.
        if (user == null)
            return;
        jobsService = ServiceGenerator.getInstance().createService(JobApplicationsService.class, jobApplicationsFragment.getActivity());
        // perPage is passed before page, and both Integer values are sent as strings.
        jobsService.getApplicationsObservable(user.getToken(), paginationFilter.getPerPage().toString(), paginationFilter.getPage().toString())
                .compose(RxLifecycle.bindUntilFragmentEvent(jobApplicationsFragment.lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JobApplications>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are reported and the spinner hidden; showJobApplications is not
                        // called, so the fragment keeps whatever list it already shows.
                        handleError(e, jobApplicationsFragment.getActivity(), "GET v2/user/{user_id}/applications");
                        jobApplicationsFragment.showProgress(false);
                    }

                    @Override
                    public void onNext(JobApplications jobApplications) {
                        jobApplicationsFragment.showJobApplications(jobApplications);
                        jobApplicationsFragment.showProgress(false);
                    }
                });
    }
}
