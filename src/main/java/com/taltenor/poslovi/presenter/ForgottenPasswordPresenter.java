/*
 * Requests a password-reset email for an address and reports the result on the forgotten-password
 * screen. The call runs on a new thread, answers on the main thread and is dropped when the
 * Activity is destroyed. The progress indicator is hidden on both success and failure.
 */
package com.taltenor.poslovi.presenter;

import android.widget.Toast;

import com.taltenor.poslovi.ForgottenPasswordActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.domain.ServerResponse;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.UserService;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgottenPasswordPresenter extends BasePresenter {

    private UserService userService;

    private ForgottenPasswordActivity forgottenPasswordActivity;

    public ForgottenPasswordPresenter(ForgottenPasswordActivity forgottenPasswordActivity) {
        super(forgottenPasswordActivity);
        this.forgottenPasswordActivity = forgottenPasswordActivity;
    }


    /**
     * The email is sent as given, with no check here, and a new service is created for each call.
     */
    public void sendResetPasswordLink(String email) {
        userService = ServiceGenerator.getInstance().createService(UserService.class, forgottenPasswordActivity);
        userService.sendResetPasswordLink(email)
                .compose(RxLifecycle.bindUntilActivityEvent(forgottenPasswordActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ServerResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Errors use the shared handler, which may also finish this Activity or
                        // show a popup.
                        handleError(error, forgottenPasswordActivity, "POST v2/user/send_forgot_password_mail");
                        forgottenPasswordActivity.showProgress(false);
                    }

                    @Override
                    public void onNext(ServerResponse message) {
                        // The response body is not read, so any successful reply produces the same
                        // toast.
                        Toast.makeText(forgottenPasswordActivity, R.string.forgotten_password_email_send, Toast.LENGTH_SHORT).show();
                        forgottenPasswordActivity.showProgress(false);
                    }
                });
    }
}
