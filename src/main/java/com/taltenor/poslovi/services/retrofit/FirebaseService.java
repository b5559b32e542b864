/*
 * Posts a push token to a caller-named endpoint under v5; both methods send identical requests.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.ServerResponse;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Path;

import rx.Observable;

public interface FirebaseService {

    /**
     * encoded = true inserts the endpoint as given, so a value like a/b adds a second path
     * segment.
     */
    @FormUrlEncoded
    @POST("v5/{endpoint}")
    Observable<ServerResponse> sendToken(@Path(value = "endpoint", encoded = true) String endpoint, @Field("token") String token);

    @FormUrlEncoded
    @POST("v5/{endpoint}")
    Observable<ServerResponse> deleteToken(@Path(value = "endpoint", encoded = true) String endpoint, @Field("token") String token);
}
