/*
 * Loads the signed-in user's saved jobs for the saved-jobs fragment and marks which of them were
 * read. getSavedAndReadJobsData fetches saved jobs with the session user's token and a sort value
 * on the IO scheduler, stops when the fragment detaches, and on the main thread pairs the result
 * with read job IDs from the local database before handing both to the fragment.
 */
package com.taltenor.poslovi.presenter;

import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.domain.SavedJobs;
import com.taltenor.poslovi.fragment.job.SavedJobsFragment;
import com.taltenor.poslovi.services.retrofit.JobOffersService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SavedJobsFragmentPresenter extends BasePresenter {
    protected static final String TAG = "SJFPresenter";

    private SavedJobsFragment savedJobsFragment;

    public SavedJobsFragmentPresenter(SavedJobsFragment savedJobsFragment) {
        // The base presenter gets the fragment's context at construction time, so the presenter
        // should be created once the fragment is attached; before that getContext() returns null.
        super(savedJobsFragment.getContext());
        this.savedJobsFragment = savedJobsFragment;
    }

    public void getSavedAndReadJobsData(String sort) {

        JobOffersService jobOffersService = ServiceGenerator.getInstance().createService(JobOffersService.class, savedJobsFragment.getActivity());

        // getUser() is dereferenced directly, so this assumes a user is stored in the session
        // before the request is built.
        jobOffersService.getSavedJobs(SessionManager.Companion.getInstance(savedJobsFragment.getContext()).getUser().getToken(), sort)
                .compose(RxLifecycle.bindUntilFragmentEvent(savedJobsFragment.lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SavedJobs>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // getActivity() is checked because the fragment may be detached, or its
                        // host finishing, by the time the response arrives.
                        if(savedJobsFragment.getActivity() != null && !savedJobsFragment.getActivity().isFinishing()){

                            SavedJobsFragmentPresenter.this.handleError(e, savedJobsFragment.getContext(), "v3/job/{user_id}/savedjoboffers");
                        }
                    }

                    @Override
                    public void onNext(SavedJobs savedJobs) {

                        if(savedJobsFragment.getActivity() != null && !savedJobsFragment.getActivity().isFinishing()){

                            // A null SavedJobs body shows nothing and leaves the progress
                            // indicator as it is.
                            if(savedJobs != null){
    
                                DatabaseOpenHelper db;
                                // Starting from an empty list means a database failure still shows
                                // the saved jobs, just with none marked as read.
                                List<Integer> readJobsIDs = new ArrayList<>();
    
                                // This database read runs on the main thread, because onNext is
                                // observed on AndroidSchedulers.mainThread().
                                try{
                                    db = new DatabaseOpenHelper(savedJobsFragment.getContext());
                                    readJobsIDs = db.loadReadJobsIds();
                                    db.close();
                                } catch(Exception ignore){}
    
                                savedJobsFragment.showSavedAndReadJobsData(savedJobs, readJobsIDs);
                                savedJobsFragment.showProgress(false);
                            }
                        }
                    }
                });
    }
}
