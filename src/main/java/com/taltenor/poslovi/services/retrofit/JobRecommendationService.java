/*
 * Posts a prebuilt request body to the job recommendation endpoint; the fixed header declares
 * JSON, so the caller must supply the body already serialized.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.RecommendationResponse;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public interface JobRecommendationService {

    @Headers("Content-Type: application/json")
    @POST("v5/job_recommendation")
    Observable<RecommendationResponse> recommendJob(@Body RequestBody postData);
}
