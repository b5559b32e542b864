/*
 * Keeps the server's record of this device's push token in step with a "TokenSentToServer"
 * preference, and maps a day count to a PublishDateFilter. Both token methods build a
 * FirebaseService through ServiceGenerator, using an endpoint from TokenHelper. Each runs its
 * request on the io scheduler and delivers the result on the main thread, where the preference is
 * updated.
 */
package com.taltenor.poslovi.services.notifications;

import android.content.Context;

import com.solvidor.module.token.TokenHelper;
import com.taltenor.poslovi.domain.ServerResponse;
import com.taltenor.poslovi.services.filters.PublishDateFilter;
import com.taltenor.poslovi.services.retrofit.FirebaseService;
import com.taltenor.poslovi.services.retrofit.ServiceGenerator;
import com.taltenor.poslovi.util.PreferencesManager;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class NotificationHelper {

    /**
     * The flag ends true only for a successful response; an error or an unsuccessful response
     * stores false.
     */
    public static void sendRegistrationToServer(String token, final Context context) {
        FirebaseService firebaseService = ServiceGenerator.getInstance().createService(FirebaseService.class, context);
        firebaseService.sendToken(TokenHelper.INSTANCE.getEndpoint(), token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ServerResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                PreferencesManager.getInstance(context).setBooleanValue("TokenSentToServer", false);
            }

            @Override
            public void onNext(ServerResponse serverResponse) {
                PreferencesManager.getInstance(context).setBooleanValue("TokenSentToServer", serverResponse.isSuccessful());
            }
        });

    }

    /**
     * Deletes the token at the server, as the drawer's sign-out does; "TokenSentToServer" becomes
     * false once the server has deleted it.
     */
    public static void deleteRegistrationFromServer(String token, final Context context) {
        FirebaseService firebaseService = ServiceGenerator.getInstance().createService(FirebaseService.class, context);
        firebaseService.deleteToken(TokenHelper.INSTANCE.getDeleteEndpoint(), token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<ServerResponse>() {
            @Override
            public void onCompleted() {
            }

            // Errors are ignored, and an unsuccessful response changes nothing, so in both cases
            // the flag keeps its previous value.
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(ServerResponse serverResponse) {
                if (serverResponse.isSuccessful()) {
                    PreferencesManager.getInstance(context).setBooleanValue("TokenSentToServer", false);
                }
            }
        });
    }

    /**
     * null returns ALL_JOBS before the switch unboxes the value, so it cannot throw a
     * NullPointerException. 1 gives TODAY_JOBS and 7 gives IN_LAST_SEVEN_DAYS; every other value,
     * such as 30 or 14, gives ALL_JOBS.
     */
    public static PublishDateFilter createPublishDateFilter(Integer numberOfDays){
        if ( numberOfDays == null )
            return PublishDateFilter.ALL_JOBS;
        switch (numberOfDays){
            case 1: return PublishDateFilter.TODAY_JOBS;
            case 7: return PublishDateFilter.IN_LAST_SEVEN_DAYS;
            case 30: return PublishDateFilter.ALL_JOBS;
            default: return PublishDateFilter.ALL_JOBS;
        }
    }

}
