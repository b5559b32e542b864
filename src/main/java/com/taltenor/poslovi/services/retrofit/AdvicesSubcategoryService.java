/*
 * Declares one Retrofit call that loads advice categories for the id placed in the path; a null id
 * makes Retrofit throw.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.AdviceCategory;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;

import rx.Observable;

public interface AdvicesSubcategoryService {

    @GET("v5/advices/categories/{sub}")
    Observable<List<AdviceCategory>> getAdviceSubCategories(@Path("sub") Integer subcategoryId);
}
