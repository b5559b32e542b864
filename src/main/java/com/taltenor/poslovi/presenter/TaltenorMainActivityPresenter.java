/*
 * Drives account actions for the main screen: confirming an email from an activation link,
 * checking whether the signed-in user has accepted the terms of service, and recording that
 * acceptance. confirmEmail splits a user id and a second identifier out of the link, logs the user
 * in on success and loads the latest jobs either way. checkTermsAndConditions shows the terms
 * dialog when the server reports they are not accepted, and acceptTermsAndConditions shows it
 * again if saving the acceptance fails. All requests stop when the Activity is destroyed.
 */
package com.taltenor.poslovi.presenter;

import android.widget.Toast;

import com.lorlerex.domain.User;
import com.lorlerex.session.SessionManager;
import com.solvidor.module.util.EventHelper;
import com.taltenor.poslovi.TaltenorMainActivity;
import com.taltenor.poslovi.domain.Tos;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.SettingsService;
import com.taltenor.poslovi.services.retrofit.UserService;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TaltenorMainActivityPresenter extends BasePresenter  {

    protected static final String TAG = "";

    private TaltenorMainActivity taltenorMainActivity;

    private UserService userService;
    private SettingsService settingsService;



    public TaltenorMainActivityPresenter(TaltenorMainActivity taltenorMainActivity) {
        super(taltenorMainActivity);
        this.taltenorMainActivity = taltenorMainActivity;

    }

    /**
     * url is expected to start with the fixed activation prefix. The same url is also passed as
     * the endpoint label to the error handler.
     */
    public void confirmEmail(final String url) {
        String userId = extractUserId(url);
        String userUId = extractUserUId(url, userId);

        userService = ServiceGenerator.getInstance().createService(UserService.class, taltenorMainActivity);
        userService.confirmEmail(userId, userUId)
                .compose(RxLifecycle.bindUntilActivityEvent(taltenorMainActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        handleError(error, taltenorMainActivity, url);
                        // Latest jobs load on failure as well as on success, so the screen fills
                        // in whatever the activation result.
                        taltenorMainActivity.loadLatestJobs();
                    }

                    @Override
                    public void onNext(User user) {
                        // The returned user starts a new login session. Once the session is
                        // created, the user's token is given to EventHelper as the user id.
                        SessionManager.Companion.getInstance(taltenorMainActivity).createLoginSession(user, session -> EventHelper.Companion.getInstance().setUserId(user.getToken()));
                        Toast.makeText(taltenorMainActivity, "Nalog je aktiviran", Toast.LENGTH_SHORT).show();
                        taltenorMainActivity.loadLatestJobs();
                    }
                });
    }

    public void checkTermsAndConditions() {
        // The request is only sent for a live Activity with a logged-in user; otherwise nothing
        // happens.
        if(taltenorMainActivity != null && !taltenorMainActivity.isFinishing() && SessionManager.Companion.getInstance(taltenorMainActivity).isLoggedIn()) {
            userService = ServiceGenerator.getInstance().createService(UserService.class, taltenorMainActivity);
            userService.getTos(SessionManager.Companion.getInstance(taltenorMainActivity).getUser().getToken())
                    .compose(RxLifecycle.bindUntilActivityEvent(taltenorMainActivity.lifecycle(), ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Tos>() {
                        @Override
                        public void onCompleted() {
                        }

                        // A failed check is silent: no toast and no dialog.
                        @Override
                        public void onError(Throwable error) {
                        }

                        @Override
                        public void onNext(Tos tos) {
                            // Only an unaccepted result shows the dialog. The Activity is checked
                            // again because the reply arrives later.
                            if (!tos.getAccepted() && taltenorMainActivity != null && !taltenorMainActivity.isFinishing()) {
                                taltenorMainActivity.showTosDialog();
                            }
                        }
                    });
        }
    }

    /**
     * Strips the prefix, the user id and a slash, then drops any query. For example, if the part
     * after the prefix is 12/ab3?x=1 and userId is 12, the result is ab3.
     */
    private String extractUserUId(String url, String userId) {
        return url.replace("https://app.example/activation/activate_login_redirect/" + userId + "/", "").split("\\?")[0];
    }

    /**
     * Removes the fixed prefix and keeps the text before the next slash; with the same example,
     * 12/ab3?x=1 gives 12. If the prefix is absent, the url up to its first slash is returned.
     */
    private String extractUserId(String url) {
        return url.replace("https://app.example/activation/activate_login_redirect/", "").split("/")[0];
    }

    /**
     * Requires a logged-in session, because the user's token is read here without a check.
     */
    public void acceptTermsAndConditions() {
        userService = ServiceGenerator.getInstance().createService(UserService.class, taltenorMainActivity);
        userService.putTos(SessionManager.Companion.getInstance(taltenorMainActivity).getUser().getToken())
                .compose(RxLifecycle.bindUntilActivityEvent(taltenorMainActivity.lifecycle(), ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Tos>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable error) {
                        if(taltenorMainActivity != null && !taltenorMainActivity.isFinishing()) {
                            Toast.makeText(taltenorMainActivity, "Došlo je do greške prilikom prihvatanja uslova korišćenja. Pokušajte ponovo!", Toast.LENGTH_LONG).show();
                            // On failure the dialog is shown again so the user can retry.
                            taltenorMainActivity.showTosDialog();
                        }
                    }

                    @Override
                    public void onNext(Tos tos) {
                        if(taltenorMainActivity != null && !taltenorMainActivity.isFinishing()) {
                            Toast.makeText(taltenorMainActivity, "Uspešno ste prihvatili uslove korišćenja!", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
