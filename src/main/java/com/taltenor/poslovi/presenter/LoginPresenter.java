/*
 * Handles sign-in for the login screen: email and password login, social login with a provider
 * token, Huawei ID sign-in, and the terms consent step that can follow. A successful login
 * response is saved as the session user before it reaches the main thread. A push token is then
 * registered, and the user either leaves through navigateBack or, when the server reports the
 * terms as not accepted, sees a consent dialog. Accepting sends the consent using the session
 * token, and declining logs out. Requests are bound to the Activity until DESTROY, and most UI
 * steps first check that the Activity is not finishing.
 */
package com.taltenor.poslovi.presenter;

import android.app.AlertDialog;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lorlerex.domain.User;
import com.lorlerex.interfaces.ITokenListener;
import com.lorlerex.session.SessionManager;
import com.solvidor.module.token.TokenHelper;
import com.solvidor.module.util.EventHelper;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.taltenor.poslovi.LoginActivity;
import com.taltenor.poslovi.R;
import com.taltenor.poslovi.dialog.WebViewDialog;
import com.taltenor.poslovi.domain.SocialLoginData;
import com.taltenor.poslovi.domain.Tos;
import com.taltenor.poslovi.services.notifications.NotificationHelper;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.services.retrofit.SettingsService;
import com.taltenor.poslovi.services.retrofit.UserService;
import com.taltenor.poslovi.util.Util;
import com.trello.rxlifecycle.ActivityEvent;
import com.trello.rxlifecycle.RxLifecycle;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LoginPresenter extends BasePresenter {
    protected static final String TAG = LoginPresenter.class.getSimpleName();
    /**
     * Request code passed to startActivityForResult when the Huawei sign-in screen is opened, so
     * its result can be matched to this request.
     */
    public static final int REQUEST_SIGN_IN_LOGIN_CODE = 2354;

    private LoginActivity loginActivity;

    /**
     * Recreated on every request by login, socialLogin and acceptTermsAndConditions; none of them
     * reads an earlier instance.
     */
    private UserService userService;
    private SettingsService settingsService;

    //Huawei
    private HuaweiIdAuthParams mAuthParam;
    /**
     * Set by huaweiSignInCode together with mAuthParam. huaweiLogOut gets its own service from
     * HuaweiIdAuthManager and does not read this field.
     */
    private HuaweiIdAuthService mAuthManager;

    public LoginPresenter(LoginActivity loginActivity) {
        super(loginActivity);
        this.loginActivity = loginActivity;
    }

    public void login(final User userForLogin) {
        // A null user sends no request and does not touch the progress indicator.
        if (userForLogin == null) {
            return;
        }
        userService = ServiceGenerator.getInstance().createService(UserService.class, loginActivity);
        // flatMap sits before observeOn, so createLoginSession runs off the main thread and the
        // session is stored before onNext receives the user.
        userService.login(userForLogin.getEmail(), userForLogin.getPassword())
                .flatMap((user) -> Observable.just(createLoginSession(user)))
                .compose(RxLifecycle.bindUntilActivityEvent(loginActivity.lifecycle(),
                        ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onError(Throwable e) {
                        loginActivity.showProgress(false);
                        // Hides progress and passes the error to handleError together with the
                        // endpoint label.
                        handleError(e, loginActivity, "POST v4/user/login");
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(User user) {

                        // Navigation waits for the push token request to finish. Both callbacks
                        // route the user the same way, so a token error only skips sending the
                        // token to the server.
                        TokenHelper.INSTANCE.requestToken(new ITokenListener() {
                            @Override
                            public void onTokenReady(String token) {
                                //Sending token to the server
                                NotificationHelper.sendRegistrationToServer(token,loginActivity);

                                if (loginActivity != null && !loginActivity.isFinishing()){
                                    // getTos is a nullable Boolean, and only an explicit false
                                    // opens the consent dialog. True or null goes straight back,
                                    // so a user with no terms value is not asked.
                                    if (user.getTos()!=null && !user.getTos()){
                                        showTosDialog();
                                    }else {
                                        loginActivity.navigateBack();
                                    }
                                }
                            }

                            @Override
                            public void onTokenError() {
                                if (loginActivity != null && !loginActivity.isFinishing()){
                                    if (user.getTos()!=null && !user.getTos()){
                                        showTosDialog();
                                    }else {
                                        loginActivity.navigateBack();
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Builds the consent dialog: a padded TextView holding gdpr_info, with two clickable phrases
     * that each open a page in a WebViewDialog.
     */
    public void showTosDialog() {
        TextView textView = new TextView(loginActivity);
        textView.setPadding(20,20,20,20);

        // the text with the first link applied is passed on for the second link
        Util.setClickableText(textView, Util.setClickableText(textView, loginActivity.getString(R.string.gdpr_info), "Uslove korišćenja", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new WebViewDialog(loginActivity, "https://jobs.example/privatnost-uslovi#uslovi-koriscenja").show();
            }
        }), "Obaveštenje o obradi podataka o ličnosti", new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                new WebViewDialog(loginActivity, "https://jobs.example/privatnost-uslovi#obavestenje-o-privatnosti").show();
            }
        });

        final AlertDialog tosAlertDialog = new AlertDialog.Builder(loginActivity).setTitle(loginActivity.getString(R.string.gdpr_dialog_title))
                .setView(textView)
                .setPositiveButton("Prihvatam", (dialog, which) -> acceptTermsAndConditions())
                .setNegativeButton("Ne prihvatam", (dialog, which) -> loginActivity.logOut())
                .create();
        // Dialog buttons are only available once the dialog is shown, so their colours are set in
        // the show listener rather than right after create.
        tosAlertDialog.setOnShowListener(dialog -> {
            Button negButton = tosAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negButton.setTextColor(ContextCompat.getColor(loginActivity, R.color.primary_color));
            Button posButton = tosAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            posButton.setTextColor(ContextCompat.getColor(loginActivity, R.color.primary_color_dark));
        });
        tosAlertDialog.show();
    }

    public void acceptTermsAndConditions() {
        userService = ServiceGenerator.getInstance().createService(UserService.class, loginActivity);
        // Reads the token of the session user saved at login, so a session must exist before the
        // terms are accepted.
        userService.putTos(SessionManager.Companion.getInstance(loginActivity).getUser().getToken())
                .compose(RxLifecycle.bindUntilActivityEvent(loginActivity.lifecycle(),
                        ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Tos>() {
                    @Override
                    public void onError(Throwable e) {
                        if (loginActivity != null && !loginActivity.isFinishing()){
                            Toast.makeText(loginActivity, "Došlo je do greške prilikom prihvatanja uslova korišćenja. Pokušajte ponovo!", Toast.LENGTH_LONG).show();
                            // After a failure the dialog is shown again, so the user stays in the
                            // consent step until acceptance succeeds or they decline.
                            showTosDialog();
                        }
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Tos tos) {
                        if (loginActivity != null && !loginActivity.isFinishing()){
                            Toast.makeText(loginActivity, "Uspešno ste prihvatili uslove korišćenja!", Toast.LENGTH_LONG).show();
                            loginActivity.navigateBack();
                        }
                    }
                });
    }

    /**
     * Saves the user as the session user; the callback sets the event helper's user id to that
     * user's token. It returns what createLoginSession gives back, which becomes the value the
     * login chain emits.
     */
    private User createLoginSession(User user) {
        return SessionManager.Companion.getInstance(loginActivity).createLoginSession(user,
                (user1) -> EventHelper.Companion.getInstance().setUserId(user.getToken()));
    }


    public void socialLogin(final SocialLoginData socialLoginData) {
        if (socialLoginData == null) {
            return;
        }
        userService = ServiceGenerator.getInstance().createService(UserService.class, loginActivity);
        // Follows the same chain as login: the session is created off the main thread, and errors
        // hide progress and go to handleError with this endpoint's label.
        userService.socialLogin(socialLoginData.getProviderName(), socialLoginData.getToken(), socialLoginData.getToken())
                .flatMap((user) -> Observable.just(createLoginSession(user)))
                .compose(RxLifecycle.bindUntilActivityEvent(loginActivity.lifecycle(),
                        ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<User>() {
                    @Override
                    public void onError(Throwable e) {
                        loginActivity.showProgress(false);
                        handleError(e, loginActivity, "POST v4/user/social_login");
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(User user) {

                        // Unlike login, the token request runs alongside routing. Navigation below
                        // happens at once, and a token error is ignored.
                        TokenHelper.INSTANCE.requestToken(new ITokenListener() {
                            @Override
                            public void onTokenReady(String token) {
                                //Sending token to the server
                                NotificationHelper.sendRegistrationToServer(token, loginActivity);
                            }

                            @Override
                            public void onTokenError() {

                            }
                        });

                        if (loginActivity != null && !loginActivity.isFinishing()){
                            if (user.getTos()!=null && !user.getTos()){
                                showTosDialog();
                            }else {
                                loginActivity.navigateBack();
                            }
                        }

                    }
                });
    }

    /* SOCIAL LOGIN FOR HUAWEI DEVICES */
    public void huaweiSignInCode() {
        // Asks for the email scope plus profile, authorization code and email. The sign-in intent
        // starts with REQUEST_SIGN_IN_LOGIN_CODE, and its result returns to the Activity.
        Scope accountScope = new Scope("email");

        List<Scope> scopesList = new ArrayList<>();
        scopesList.add(accountScope);

        mAuthParam = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .setScopeList(scopesList)
                .setProfile()
                .setAuthorizationCode()
                .setEmail()
                .createParams();

        mAuthManager = HuaweiIdAuthManager.getService(loginActivity, mAuthParam);
        loginActivity.startActivityForResult(mAuthManager.getSignInIntent(), REQUEST_SIGN_IN_LOGIN_CODE);
    }

    public void huaweiLogOut(){
        // Signs out only when Huawei Mobile Services report SUCCESS; on any other result nothing
        // happens.
        if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(loginActivity) == ConnectionResult.SUCCESS) {
            HuaweiIdAuthManager.getService(loginActivity, null).signOut();
        }
    }

    public void onHuaweiLoginSuccess(String oAuthCode, String email) {

    }
}
