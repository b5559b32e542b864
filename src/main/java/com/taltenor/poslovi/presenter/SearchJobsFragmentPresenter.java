/*
 * Supplies the job-search fragment with filter options and previous searches.
 * getSearchJobsFilterData zips the remote filter lists with previous searches read from the local
 * database into one JobOffersFilterValues, while loadPreviousSearches refreshes only the
 * previous-searches panel. Both run off the main thread, deliver on it and stop when the fragment
 * detaches. loadPreviousSearchesFromDB is the shared database read behind both and returns null if
 * that read fails.
 */
package com.taltenor.poslovi.presenter;

import android.util.Log;

import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.domain.SavedJobOfferFilter;
import com.taltenor.poslovi.fragment.job.SearchJobsFragment;
import com.taltenor.poslovi.services.filters.JobOffersFilterValues;
import com.taltenor.poslovi.services.retrofit.JobOffersFilterService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SearchJobsFragmentPresenter extends BasePresenter {
    
    private SearchJobsFragment searchJobsFragment;
    private JobOffersFilterService jobOffersFilterService;

    public SearchJobsFragmentPresenter(SearchJobsFragment searchJobsFragment) {
        super(searchJobsFragment.getActivity());
        this.searchJobsFragment = searchJobsFragment;
    }

    public void getSearchJobsFilterData() {

        jobOffersFilterService = ServiceGenerator.getInstance().createService(JobOffersFilterService.class, searchJobsFragment.getActivity());

        // zip waits for one item from each source and emits a single combined value, so if the
        // filter request fails the whole result fails and no previous searches are shown either.
        Observable.zip(
                jobOffersFilterService.getJobOffersFilter(),
                Observable.defer(() -> Observable.just(loadPreviousSearchesFromDB())),
                (jobOffersFilterServiceResponse, previousSearches) -> {
    
                    JobOffersFilterValues tmpJobOffersFilterValues = new JobOffersFilterValues();
                    
                    tmpJobOffersFilterValues.setCategories(jobOffersFilterServiceResponse.getJobOffersFilter().getCategories());
                    tmpJobOffersFilterValues.setCities(jobOffersFilterServiceResponse.getJobOffersFilter().getCities());
                    tmpJobOffersFilterValues.setEmployers(jobOffersFilterServiceResponse.getJobOffersFilter().getEmployers());
                    // previousSearches is null here when the database read threw, because
                    // loadPreviousSearchesFromDB returns null on error.
                    tmpJobOffersFilterValues.setPreviousSearches(previousSearches);
    
                    return tmpJobOffersFilterValues;
                }
            )
            .compose(RxLifecycle.bindUntilFragmentEvent(searchJobsFragment.lifecycle(), FragmentEvent.DETACH))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<JobOffersFilterValues>() {
                @Override
                public void onCompleted() {
                
                }
                
                @Override
                public void onError(Throwable e) {

                        SearchJobsFragmentPresenter.this.handleError(e, searchJobsFragment.getActivity(), "");
                }
                
                @Override
                public void onNext(JobOffersFilterValues jobOffersFilterValues) {

                        // There is no finishing check here, unlike loadPreviousSearches; delivery
                        // relies on the DETACH binding alone.
                        searchJobsFragment.setJobOffersFilterValues(jobOffersFilterValues);
                        searchJobsFragment.showProgress(false);
                }
            });
    }

    public void loadPreviousSearches() {
        
        Observable.defer(() -> Observable.just(loadPreviousSearchesFromDB()))
                .compose(RxLifecycle.bindUntilFragmentEvent(searchJobsFragment.lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<SavedJobOfferFilter>>() {
                    @Override
                    public void onCompleted() {
    
                    }

                    @Override
                    public void onError(Throwable e) {

                        // Errors are reported only while the fragment still has an activity to use
                        // as context for handleError.
                        if(searchJobsFragment != null && searchJobsFragment.getActivity() != null){

                            SearchJobsFragmentPresenter.this.handleError(e, searchJobsFragment.getActivity(), "");
                        }
                    }
    
                    @Override
                    public void onNext(List<SavedJobOfferFilter> previousSearches) {

                        if(searchJobsFragment != null && searchJobsFragment.getActivity() != null && !searchJobsFragment.getActivity().isFinishing()){

                            // Only previousSearches is set on this fresh JobOffersFilterValues, so
                            // categories, cities and employers are left unset in what the fragment
                            // receives.
                            JobOffersFilterValues values = new JobOffersFilterValues();
                            
                            values.setPreviousSearches(previousSearches);
                            searchJobsFragment.setPreviousSearchesPanel(values);
                            searchJobsFragment.showProgress(false);
                        }
                    }
                });
    }

    public List<SavedJobOfferFilter> loadPreviousSearchesFromDB() {

        // Stays null whenever opening or reading the database throws, so callers get null rather
        // than an empty list on failure.
        List<SavedJobOfferFilter> previousSearches = null;
        DatabaseOpenHelper db = null;

        try {
            db = new DatabaseOpenHelper(searchJobsFragment.getActivity());
            previousSearches = db.loadPreviousJobSearches();
            // close runs on success here and in the catch block; the null check there covers a
            // failure inside the constructor, when no helper exists yet.
            db.close();

        } catch (Exception e) {
            // The exception is logged locally and also passed to Utils.logException, then not
            // rethrown.
            Log.e("BasePresenter", "Exception while loading previous job searches!", e);
            Utils.INSTANCE.logException("BasePresenter -> loadPreviousSearchesFromDB(): Exception while loading previous job searches!");

            if (db != null)
                db.close();
        }

        return previousSearches;
    }
}
