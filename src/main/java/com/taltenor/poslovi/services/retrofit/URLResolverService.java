/*
 * Resolves a short job URL; the value is inserted unencoded, so any slash in it adds path
 * segments.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.JobShortUrlResponse;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface URLResolverService {

    @GET("v5/resolve/{url}")
    Observable<JobShortUrlResponse> getFullURLData(@Path(value = "url", encoded = true) String url);
}
