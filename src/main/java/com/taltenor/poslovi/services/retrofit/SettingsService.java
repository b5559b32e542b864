/*
 * Reads and saves a user's settings by user id, which goes into the path unencoded.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.Settings;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import rx.Observable;

public interface SettingsService {

    @GET("v5/user/{user_id}/settings")
    Observable<Settings> getSettings(@Path(value = "user_id", encoded = true) String userId);

    /**
     * A form PUT that merges the notifications field with the entries of both maps; a null
     * notifications value is omitted.
     */
    @FormUrlEncoded
    @PUT("v5/user/{user_id}/settings")
    Observable<Void> saveSettings(@Path(value = "user_id", encoded = true) String userId, @Field("notifications") Integer notifications, @FieldMap Map<String, String> settings, @FieldMap Map<String, String> sources);
}
