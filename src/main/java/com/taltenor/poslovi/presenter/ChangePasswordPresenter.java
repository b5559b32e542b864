/*
 * Sends a password change for a user and reports the outcome on the change-password screen. The
 * request runs off the main thread, its results come back on the main thread, and the subscription
 * is dropped when the Activity is destroyed. Success updates the stored session and navigates
 * back. Failure goes to the shared error handling and hides the progress indicator.
 */
package com.taltenor.poslovi.presenter;

import android.widget.Toast;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.taltenor.poslovi.ChangePasswordActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.UserService;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ChangePasswordPresenter extends BasePresenter {


    protected static final String TAG = "LoginPresenter";
    private ChangePasswordActivity changePasswordActivity;
    private UserService userService;

    public ChangePasswordPresenter(ChangePasswordActivity changePasswordActivity) {
        super(changePasswordActivity);
        this.changePasswordActivity = changePasswordActivity;
    }


    /**
     * A null user is ignored. Otherwise the user's token, current password and new password are
     * sent in one request, and a new service is created on each call.
     */
    public void changePassword(User user) {
        if (user == null) {
            return;
        }

        userService = ServiceGenerator.getInstance().createService(UserService.class, changePasswordActivity);
        userService.changePassword(user.getToken(), user.getPassword(), user.getNewPassword())
                .compose(RxLifecycle.bindUntilActivityEvent(changePasswordActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Callbacks are skipped once the Activity is finishing, so no toast or
                        // view update reaches a closing screen.
                        if (changePasswordActivity != null && !changePasswordActivity.isFinishing()) {
                            handleError(error, changePasswordActivity, "v2/user/{user_id}/change_password");
                            changePasswordActivity.showProgress(false);
                        }
                    }

                    @Override
                    public void onNext(User user) {
                        if (changePasswordActivity != null && !changePasswordActivity.isFinishing()) {
                            // The user returned by the server replaces the session user before the
                            // screen is left.
                            SessionManager.Companion.getInstance(changePasswordActivity).updateUserSession(user);
                            Toast.makeText(changePasswordActivity, R.string.succesfull_password_change, Toast.LENGTH_SHORT).show();
                            changePasswordActivity.navigateBack();
                        }
                    }
                });
    }
}
