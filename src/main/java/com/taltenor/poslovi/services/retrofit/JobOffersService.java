/*
 * Declares job offer searches by query map, in Call and Observable forms, and lookup of one offer.
 * It also covers the saved-job list, with saving and removing by id.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.JobOffer;
import com.taltenor.poslovi.domain.JobOffers;
import com.taltenor.poslovi.domain.SavedJobs;
import com.taltenor.poslovi.domain.ServerResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface JobOffersService {

    @GET("v5/job_offers")
    Call<JobOffers> getJobOffersSync(@QueryMap Map<String, String> searchParams);

    @GET("v5/job_offers")
    Observable<JobOffers> getJobOffers(@QueryMap Map<String, String> searchParams);

    @GET("v5/job_offers/{id}")
    Observable<JobOffer> getJobOffer(@Path("id") Integer id);

    /**
     * Reads the saved list through a form-encoded PUT carrying only the sort field; the user id
     * goes into the path unencoded.
     */
    @FormUrlEncoded
    @PUT("v5/job/{user_id}/savedjoboffers")
    Observable<SavedJobs> getSavedJobs(@Path(value = "user_id", encoded = true) String userId, @Field("sort") String sort);

    @GET("v5/remove_job_from_saved/{id}")
    Observable<ServerResponse> unsaveJob(@Path("id") Integer id);

    @GET("v5/save_job_to_saved/{id}")
    Observable<ServerResponse> saveJob(@Path("id") Integer id);
}
