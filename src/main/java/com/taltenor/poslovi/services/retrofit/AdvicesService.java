/*
 * Declares the Retrofit call that fetches advice entries, sending every map entry as a query
 * parameter.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.Advice;

import java.util.List;
import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface AdvicesService {

    @GET("v5/advices")
    Observable<List<Advice>> getAdvices(@QueryMap Map<String, String> params);
}
