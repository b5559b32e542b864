/*
 * Declares the employer search in two forms that share the same query map: a synchronous Call and
 * an Observable. It also looks up one employer by id.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.Employer;
import com.taltenor.poslovi.domain.Employers;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface EmployersService {

    @GET("v5/employers")
    Call<Employers> getEmployersSync(@QueryMap Map<String, String> searchParams);

    @GET("v5/employers")
    Observable<Employers> getEmployers(@QueryMap Map<String, String> searchParams);

    @GET("v5/employers/{id}")
    Observable<Employer> getEmployer(@Path("id") Integer id);
}
