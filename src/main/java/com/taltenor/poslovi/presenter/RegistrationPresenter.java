/*
 * Drives the registration screen's network calls. Each public method asks the user service for a
 * request, binds it to the activity's lifecycle so it is dropped on DESTROY, runs it on a new
 * thread and delivers the result on the Android main thread. register sends the sign-up form and
 * hands the returned User to the activity, getConsent fetches GDPR consent data for the activity
 * to display, and sendConsent posts a list of consent IDs for a user. Errors from the first two go
 * through the shared handleError and then hide the progress indicator.
 */
package com.taltenor.poslovi.presenter;

import com.lorlerex.domain.User;
import com.taltenor.poslovi.RegistrationActivity;
import com.taltenor.poslovi.domain.GDPR;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.UserService;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.ArrayList;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegistrationPresenter extends BasePresenter {
    protected static final String TAG = "RegistrationPresenter";

    private RegistrationActivity registrationActivity;
    private UserService userService;

    public RegistrationPresenter(RegistrationActivity registrationActivity) {
        super(registrationActivity);
        this.registrationActivity = registrationActivity;
        // The service is created once in the constructor, so all three requests share this
        // instance and the activity passed to ServiceGenerator.
        userService = ServiceGenerator.getInstance().createService(UserService.class, registrationActivity);
    }

    public void register(User user){
        
        // A null user makes register a no-op: no request is sent and no callback reaches the
        // activity.
        if(user == null){
            return;
        }
        // Fields are read in the order the service takes them: email, password, repeated password,
        // first name, last name; the two passwords are passed as they are, with no check here that
        // they match.
        userService.register(user.getEmail(), user.getPassword(), user.getRepeatPassword(), user.getFirstName(), user.getLastName())
            .compose(RxLifecycle.bindUntilActivityEvent(registrationActivity.lifecycle(), ActivityEvent.DESTROY))
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<User>(){
                @Override
                public void onCompleted(){
                    
                }
                
                @Override
                public void onError(Throwable e){
                    // Progress is hidden after handleError so the screen stops waiting even though
                    // onNext never ran.
                    RegistrationPresenter.this.handleError(e, registrationActivity, "POST v2/user");
                    registrationActivity.showProgress(false);
                }
    
                @Override
                public void onNext(User user){
                    
                    // The finishing check stops success handling on an activity that is closing,
                    // since the DESTROY binding alone still lets a result arrive between finish()
                    // and destroy.
                    if(registrationActivity != null && !registrationActivity.isFinishing()){
    
                        registrationActivity.onSuccessfulRegistration(user);
                    }
                }
            });
    }

    public void getConsent() {

        userService.getRegistrationGDPR()
                .compose(RxLifecycle.bindUntilActivityEvent(registrationActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<GDPR>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {
                        RegistrationPresenter.this.handleError(e, registrationActivity, "POST v2/user");
                        registrationActivity.showProgress(false);
                    }

                    @Override
                    public void onNext(GDPR gdpr) {
                        // Same finishing guard as register, so GDPR data is not handed to a
                        // closing activity.
                        if(registrationActivity != null && !registrationActivity.isFinishing()){

                            registrationActivity.showGDPR(gdpr);
                        }
                    }
                });
    }

    /**
     * Posts the consent ID list for the given user ID; unlike the other two methods it neither
     * reports back to the activity nor touches the progress indicator.
     */
    public void sendConsent(String userID, ArrayList<String> consentIDs) {

        userService.sendRegistrationConsent(userID, consentIDs)
                .compose(RxLifecycle.bindUntilActivityEvent(registrationActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<com.taltenor.poslovi.domain.Error>() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onNext(com.taltenor.poslovi.domain.Error response) {

                    }
                });
    }
}
