/*
 * Loads the ids of jobs the user has read from the local database and hands them to JobsFragment.
 * The database read is deferred so that it runs on a new thread at subscription, and the result
 * comes back on the main thread. If the database load fails, the progress or splash screen is
 * still removed and the content shown. Delivery is bound to the fragment's lifecycle until detach.
 */
package com.taltenor.poslovi.presenter;

import android.util.Log;

import com.solvidor.module.util.Utils;
import com.taltenor.poslovi.db.DatabaseOpenHelper;
import com.taltenor.poslovi.fragment.job.JobsFragment;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class JobsFragmentPresenter extends BasePresenter {

    protected static final String TAG = "JobsFragmentPresenter";
    private JobsFragment jobsFragment;

    public JobsFragmentPresenter(JobsFragment jobsFragment) {
        super(jobsFragment.getContext());
        this.jobsFragment = jobsFragment;
    }

    public void getSavedAndReadJobsIds() {

        // defer postpones loadSavedAndReadJobsIdsFromDB until subscription, so subscribeOn moves
        // the database work off the calling thread. With just alone, the query would run right
        // here, before any scheduler applies.
        Observable.defer(() -> Observable.just(loadSavedAndReadJobsIdsFromDB())
                .compose(RxLifecycle.bindUntilFragmentEvent(jobsFragment.lifecycle(), FragmentEvent.DETACH)))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Integer>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (jobsFragment.getActivity() != null) {
                            // Content is shown even on failure, and setReadJobsIds is not called,
                            // so the fragment keeps its previous read ids.
                            jobsFragment.removeProgressOrSplashscreenAndShowContent(true, true, false);
                        }
                    }

                    @Override
                    public void onNext(List<Integer> jobIds) {
                        if (jobsFragment.getActivity() != null && !jobsFragment.getActivity().isFinishing()) {
                            jobsFragment.setReadJobsIds(jobIds);
                            jobsFragment.removeProgressOrSplashscreenAndShowContent(true, true, false);
                        }
                    }
                });
    }

    /**
     * Returns an empty list when opening or querying the database fails. If only close fails, the
     * ids already loaded are still returned. Exceptions are logged to Logcat and through Utils,
     * then swallowed, so onError is not reached for database errors.
     */
    private List<Integer> loadSavedAndReadJobsIdsFromDB() {
        DatabaseOpenHelper dbOpenHelper = null;
        List<Integer> jobIds = new ArrayList<>();
        try {
            dbOpenHelper = new DatabaseOpenHelper(jobsFragment.getActivity());
            jobIds = dbOpenHelper.loadReadJobsIds();
            dbOpenHelper.close();
        } catch (Exception e) {
            Log.e(TAG, "Exception while loading saved and read ids!", e);
            Utils.INSTANCE.logException("JobsFragmentPresenter-> loadSavedAndReadJobsIdsFromDB(): Exception while loading saved and read ids!");
            if (dbOpenHelper != null) {
                dbOpenHelper.close();
            }
        }
        return jobIds;
    }

}
