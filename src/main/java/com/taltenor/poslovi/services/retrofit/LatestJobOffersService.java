/*
 * Fetches the latest job offers filtered by a query map, as an Observable or as a Call for
 * synchronous execution; a null map value makes Retrofit throw.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.JobOffers;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface LatestJobOffersService {

    @GET("v5/latest_job_offers")
    Observable<JobOffers> getLatestJobOffers(@QueryMap Map<String, String> searchParams);

    @GET("v5/latest_job_offers")
    Call<JobOffers> getLatestJobOffersSync(@QueryMap Map<String, String> searchParams);
}
