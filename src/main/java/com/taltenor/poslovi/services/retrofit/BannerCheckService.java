/*
 * Declares one Retrofit call that asks the server which banner type to show.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.BannerSettings;

import retrofit2.http.GET;

import rx.Observable;

public interface BannerCheckService {

    @GET("v5/banner_check")
    Observable<BannerSettings.BannerType> check();
}
