/*
 * Runs two background tasks for the paged jobs screen: marking an offer as read, and loading
 * further pages. To mark an offer, the read flag is written to the local database on an IO thread,
 * and the view is then reported to the server in a request whose outcome nothing handles. To load
 * more, the adapter's filter moves to the next page and either the latest-jobs or the regular jobs
 * endpoint is called, depending on the filter mode. Results are appended to the adapter on the
 * main thread. Network subscriptions are bound to the fragment lifecycle and end at DETACH.
 */
package com.taltenor.poslovi.presenter;

import android.widget.Toast;

import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobOffers;
import com.taltenor.poslovi.fragment.job.JobsAdapter;
import com.taltenor.poslovi.fragment.job.JobsMode;
import com.taltenor.poslovi.fragment.job.JobsPagerFragment;
import com.taltenor.poslovi.services.filters.JobOffersFilter;
import com.taltenor.poslovi.services.retrofit.JobOffersService;
import com.taltenor.poslovi.services.retrofit.JobViewedService;
import com.taltenor.poslovi.services.retrofit.LatestJobOffersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JobsPagerFragmentPresenter extends BasePresenter {

    protected static final String TAG = JobsPagerFragmentPresenter.class.getSimpleName();

    /**
     * The fragment supplies the Activity context for the database helper and services, and the
     * lifecycle that every network subscription here is bound to.
     */
    JobsPagerFragment jobsPagerFragment;

    public JobsPagerFragmentPresenter(JobsPagerFragment jobsPagerFragment) {
        super(jobsPagerFragment.getActivity());
        this.jobsPagerFragment = jobsPagerFragment;
    }

    public void markJobAsRead(final JobOffer jobOffer) {
        // defer delays the call to markJobAsReadDB until subscription, so the work runs on the IO
        // scheduler. Observable.just on its own would evaluate it at once on the caller's thread.
        // The emitted value is a null Void that no one observes.
        Observable.defer(() -> Observable.just(markJobAsReadDB(jobOffer)))
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * Returns null only so the call can be wrapped in Observable.just. An exception from opening
     * the helper or marking the job is caught and not rethrown.
     */
    private Void markJobAsReadDB(JobOffer jobOffer) {
        DatabaseOpenHelper databaseOpenHelper = null;

        try {
            databaseOpenHelper = new DatabaseOpenHelper(jobsPagerFragment.getActivity());
            databaseOpenHelper.markJobRead(jobOffer);
            // The helper is closed here on success and in the catch on failure. If the constructor
            // itself throws, the helper is still null and there is nothing to close.
            databaseOpenHelper.close();
        } catch (Exception e) {
            if (databaseOpenHelper != null) {
                databaseOpenHelper.close();
            }
        }

        // The viewed event is sent whether or not the database write succeeded. A null Activity
        // means there is no context for creating the service, so nothing is sent.
        if (jobsPagerFragment.getActivity()!=null) {
            sendJobViewedEvent(jobOffer);
        }
        return null;
    }

    private void sendJobViewedEvent(JobOffer jobOffer) {
        // All three callbacks are empty, so the response and any failure are ignored. Binding to
        // DETACH drops the request if the fragment goes away first.
        ServiceGenerator.getInstance()
                .createService(JobViewedService.class, jobsPagerFragment.getActivity())
                .viewed(jobOffer.getId())
                .compose(RxLifecycle.bindUntilFragmentEvent(jobsPagerFragment.lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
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

    // loads the next page of jobs into the adapter
    public void addMoreJobs(final JobsAdapter jobsAdapter) {
        // Without a filter there is no page to advance, so no request is made and no toast is
        // shown.
        if (jobsAdapter.getFilter() != null) {
            JobOffersFilter filter = jobsAdapter.getFilter();
            // advance the filter to the next page
            filter.nextPage();

            // The toast appears before the request. It shows even if the request later fails; the
            // page is then stepped back, so the next attempt asks for the same page.
            Toast.makeText(jobsPagerFragment.getContext(), R.string.loading_more_jobs, Toast.LENGTH_SHORT).show();
            Observer<JobOffers> observer = new Observer<JobOffers>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    // Undoes the nextPage step, so a later call asks for this same page again.
                    filter.setPage(filter.getPage() - 1);
                }

                @Override
                public void onNext(JobOffers jobOffers) {
                    if (jobOffers != null) {
                        try {
                            List<JobOffer> newJobOffers = jobOffers.getJobOffers();
                            // A null or empty list is treated as the end of the results. For
                            // example, with 40 offers already in the adapter, found rows is set to
                            // 40.
                            if (newJobOffers != null && newJobOffers.size() > 0) {
                                // appending newly loaded job offers
                                jobsAdapter.appendNewlyLoadedJobs(newJobOffers);
                            }else{
                                // no new jobs: set found rows to the number already loaded
                                jobsAdapter.getJobOffers().setFoundRows(jobsAdapter.getJobOffers().getJobOffers().size());
                            }
                        }catch (Exception e){
                            // Exceptions here are only logged and do not reach onError, so the
                            // page stays advanced and the next call requests the page after it.
                            Utils.INSTANCE.logException(TAG + " -> addMoreJobs(): "+e.getMessage());
                        }
                    }
                }
            };

            // Both branches send the same filter map and share one observer; only the endpoint
            // differs. LOAD_LATEST_JOBS goes to the latest-offers service, and any other mode goes
            // to the regular jobs service.
            if (filter.getJobsMode().equals(JobsMode.LOAD_LATEST_JOBS)){
                ServiceGenerator.getInstance()
                        .createService(LatestJobOffersService.class, jobsPagerFragment.getActivity())
                        .getLatestJobOffers(filter.getFilterMap())
                        .compose(RxLifecycle.bindUntilFragmentEvent(jobsPagerFragment.lifecycle(), FragmentEvent.DETACH))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(observer);
            }else {
                ServiceGenerator.getInstance()
                        .createService(JobOffersService.class, jobsPagerFragment.getActivity())
                        .getJobOffers(filter.getFilterMap())
                        .compose(RxLifecycle.bindUntilFragmentEvent(jobsPagerFragment.lifecycle(), FragmentEvent.DETACH))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(observer);
            }
        }
    }
}
