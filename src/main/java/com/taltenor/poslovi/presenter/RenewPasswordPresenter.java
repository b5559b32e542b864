/*
 * Completes the forgotten-password flow: resetForgotPassword sends the user ID, activation key and
 * new password, and on success signs the returned user in and returns to the previous screen. The
 * request is bound to the activity's lifecycle until DESTROY, runs on a new thread and reports
 * back on the main thread; errors go to the shared handleError and hide progress.
 */
package com.taltenor.poslovi.presenter;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.RenewPasswordActivity;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.UserService;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RenewPasswordPresenter extends BasePresenter {
    protected static final String TAG = "RenewPasswordPresenter";

    private RenewPasswordActivity renewPasswordActivity;
    private UserService userService;

    public RenewPasswordPresenter(RenewPasswordActivity renewPasswordActivity) {
        super(renewPasswordActivity);
        this.renewPasswordActivity = renewPasswordActivity;
    }

    public void resetForgotPassword(String userId, String actKey, String password){
        
        // The service is built on every call rather than in the constructor, so userService stays
        // null until the first reset request.
        userService = ServiceGenerator.getInstance().createService(UserService.class, renewPasswordActivity);

        userService.resetForgotPassword(userId, actKey, password)
            .compose(RxLifecycle.bindUntilActivityEvent(renewPasswordActivity.lifecycle(), ActivityEvent.DESTROY))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<User>(){
                @Override
                public void onCompleted(){
                    
                }
                
                @Override
                public void onError(Throwable e){
                    // Unlike the registration flow, errors are reported only while the activity is
                    // alive and not finishing, so a failure arriving after the user leaves is
                    // dropped.
                    if(renewPasswordActivity != null && !renewPasswordActivity.isFinishing()){
                        RenewPasswordPresenter.this.handleError(e, renewPasswordActivity, "POST v2/user/reset_forgot_password");
                        renewPasswordActivity.showProgress(false);
                    }
                }
    
                // Log in user automatically after successful password reset
                @Override
                public void onNext(User user){
    
                    if(renewPasswordActivity != null && !renewPasswordActivity.isFinishing()){
        
                        // The token is handed to EventHelper from inside the session callback
                        // rather than here, and navigateBack runs right after createLoginSession
                        // returns.
                        SessionManager.Companion.getInstance(renewPasswordActivity).createLoginSession(user, s -> {
                            EventHelper.Companion.getInstance().setUserId(user.getToken());
                        });
        
                        // Go to previous activity
                        renewPasswordActivity.navigateBack();
                    }
                }
            });
    }
}
