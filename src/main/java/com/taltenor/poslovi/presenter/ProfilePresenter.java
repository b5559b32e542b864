/*
 * Reads and saves the user's profile for the profile screen. getUserProfile fetches the profile by
 * token and shows it. changeUserProfile sends the first name, last name and phone, updates the
 * stored session with the response, and shows the result with a confirmation toast. Both calls
 * bind to the Activity until DESTROY and skip UI updates once the Activity is finishing.
 */
package com.taltenor.poslovi.presenter;

import android.widget.Toast;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.ProfileActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.UserService;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ProfilePresenter extends BasePresenter {

    protected static final String TAG = ProfilePresenter.class.getSimpleName();

    private ProfileActivity profileActivity;
    /**
     * Created by getUserProfile and reused by changeUserProfile, so a profile fetch with a
     * non-null user must happen first.
     */
    private UserService userService;


    public ProfilePresenter(ProfileActivity profileActivity) {
        super(profileActivity);
        this.profileActivity = profileActivity;
    }

    public void getUserProfile(final User user) {

        // Returns before userService is created, so a later changeUserProfile still has no
        // service.
        if (user == null) {
            return;
        }
        userService = ServiceGenerator.getInstance().createService(UserService.class, profileActivity);
        userService.getProfile(user.getToken())
                .compose(RxLifecycle.bindUntilActivityEvent(profileActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onError(Throwable e) {
                        // Error and result both reach the screen only while the Activity is alive
                        // and not finishing; otherwise they are dropped.
                        if (profileActivity != null && !profileActivity.isFinishing()) {
                            handleError(e, profileActivity, "GET v2/user/{user_id}/basic_profile");
                            profileActivity.showProgress(false);
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(User user) {
                        if (profileActivity != null && !profileActivity.isFinishing()) {
                            profileActivity.setUser(user);
                            profileActivity.showProgress(false);
                        }
                    }
                });
    }

    public void changeUserProfile(final User user) {
        // Only the token, first name, last name and phone are sent; other fields of the user are
        // not part of the request.
        userService.changeProfile(user.getToken(), user.getFirstName(), user.getLastName(), user.getPhone())
                .compose(RxLifecycle.bindUntilActivityEvent(profileActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((user1) -> Observable.just(SessionManager.Companion.getInstance(profileActivity).updateUserSession(user1)))
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onError(Throwable e) {
                        if (profileActivity != null && !profileActivity.isFinishing()) {
                            handleError(e, profileActivity, "PUT v2/user/{user_id}/basic_profile");
                            profileActivity.showProgress(false);
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(User user) {
                        if (profileActivity != null && !profileActivity.isFinishing()) {
                            // The toast is shown before the updated user is applied and progress
                            // is hidden.
                            Toast.makeText(profileActivity, R.string.profile_saved_successful, Toast.LENGTH_SHORT).show();
                            profileActivity.setUser(user);
                            profileActivity.showProgress(false);
                        }
                    }
                });
    }

}
