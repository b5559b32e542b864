/*
 * Declares one Retrofit call that loads the options available for filtering job offers.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.JobOffersFilterServiceResponse;

import retrofit2.http.GET;

import rx.Observable;

public interface JobOffersFilterService {

    @GET("v5/jobs_filter")
    Observable<JobOffersFilterServiceResponse> getJobOffersFilter();
}
