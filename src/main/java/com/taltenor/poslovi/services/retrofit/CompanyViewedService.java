/*
 * Reports a view of one company by id; the response body is discarded.
 */
package com.taltenor.poslovi.services.retrofit;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface CompanyViewedService {

    @GET("v5/epview/{id}")
    Observable<Void> viewed(@Path("id") Integer companyId);
}
