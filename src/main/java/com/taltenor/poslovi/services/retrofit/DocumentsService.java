/*
 * Wraps the user document endpoints: listing and deleting files by user id, and downloading a file
 * from any absolute URL.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.Documents;

import okhttp3.ResponseBody;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface DocumentsService {

    @GET
    @Streaming
    Observable<ResponseBody> downloadFile(@Url String url);

    @DELETE("v5/user/{user_id}/file_action")
    Observable<Documents> deleteDocuments(@Path(value = "user_id", encoded = true) String userId, @Query("file_ids") String fileId);

    @GET("v5/user/{user_id}/file_list")
    Observable<Documents> getDocuments(@Path(value = "user_id", encoded = true) String userId);
}
