/*
 * Loads the signed-in user's profile for the personal-data step of a job application and passes it
 * to the fragment. The request runs on a new thread, the result arrives on the main thread, and
 * the subscription ends when the fragment detaches.
 */
package com.taltenor.poslovi.presenter;

import com.lorlerex.domain.User;
import com.taltenor.poslovi.fragment.jobapplication.PersonalDataFragment;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.UserService;
import com.trello.rxlifecycle.FragmentEvent;
import com.trello.rxlifecycle.RxLifecycle;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PersonalDataPresenter extends BasePresenter {

    protected static final String TAG = "ProfilePresenter";

    private PersonalDataFragment personalDataFragment;
    private UserService userService;


    public PersonalDataPresenter(PersonalDataFragment personalDataFragment) {
        super(personalDataFragment.getActivity());
        this.personalDataFragment = personalDataFragment;
    }

    public void getUserProfile(final User user) {

        // A null user sends no request, and showProgress is not called.
        if (user == null) {
            return;
        }
        // A fresh service is created for each call from the fragment's Activity, and the profile
        // is requested with the user's token.
        userService = ServiceGenerator.getInstance().createService(UserService.class, personalDataFragment.getActivity());
        userService.getProfile(user.getToken())
                .compose(RxLifecycle.bindUntilFragmentEvent(personalDataFragment.lifecycle(), FragmentEvent.DETACH))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onError(Throwable e) {
                        // Both callbacks touch the fragment only while it has an Activity that is
                        // not finishing. Otherwise the result or error is dropped and the progress
                        // state is left unchanged.
                        if (personalDataFragment.getActivity() != null && !personalDataFragment.getActivity().isFinishing()) {
                            handleError(e, personalDataFragment.getActivity(), "GET v2/user/{user_id}/basic_profile");
                            personalDataFragment.showProgress(false);
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(User user) {
                        if (personalDataFragment.getActivity() != null && !personalDataFragment.getActivity().isFinishing()) {
                            personalDataFragment.setUser(user);
                            personalDataFragment.showProgress(false);
                        }
                    }
                });
    }

}
