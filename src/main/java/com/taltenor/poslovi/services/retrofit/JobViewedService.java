/*
 * Reports a view of one job by id, discarding the response body.
 */
package com.taltenor.poslovi.services.retrofit;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface JobViewedService {

    @GET("v5/jobview/{id}")
    Observable<Void> viewed(@Path("id") Integer id);
}
