/*
 * Declares the job application endpoints. They page through a user's applications, fetch consent
 * requirements and questions, and apply in two form layouts or by external link. They also read
 * statistics, documents and notes for one application. Every method returns an Observable for the
 * Rx adapter except getApplicationsCall, which gives a Call to execute directly. Retrofit requires
 * each form-encoded method to carry at least one field.
 */
package com.taltenor.poslovi.services.retrofit;

import com.taltenor.poslovi.domain.Document;
import com.taltenor.poslovi.domain.GDPR;
import com.taltenor.poslovi.domain.JobApplication;
import com.taltenor.poslovi.domain.JobApplications;
import com.taltenor.poslovi.domain.Question;
import com.taltenor.poslovi.domain.ServerResponse;
import com.taltenor.poslovi.domain.StatisticData;
import com.taltenor.poslovi.presenter.JobApplyingPresenter;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface JobApplicationsService {

    /**
     * limit and page are sent as strings; a null one is left out of the query.
     */
    @GET("v5/user/{user_id}/applications")
    Call<JobApplications> getApplicationsCall(@Path(value = "user_id", encoded = true) String userId, @Query("limit") String limit, @Query("page") String page);

    @GET("v5/user/{user_id}/applications")
    Observable<JobApplications> getApplicationsObservable(@Path(value = "user_id", encoded = true) String userId, @Query("limit") String limit, @Query("page") String page);

    @GET("v5/required_consents/application")
    Observable<GDPR> getApplicationGDPR(@Query("job_id") Integer jobId);

    /**
     * The whole application body goes in one form field, in its string form.
     */
    @FormUrlEncoded
    @POST("v5/job/{job_id}/application")
    Observable<JobApplication> apply(@Path("job_id") String jobId, @Field("application_info") JobApplyingPresenter.ApplicationBody applicationBody);

    /**
     * Entries from fieldMap are added beside the named fields, and a null value in that map makes
     * Retrofit throw. Each question in the list is sent as a repeated questionsAndAnswers[] field.
     */
    @FormUrlEncoded
    @POST("v5/job/{job_id}/application")
    Observable<JobApplication> apply(@Path("job_id") String jobId, @Field("name") String firstName, @Field("email") String email, @FieldMap Map<String, String> fieldMap, @Field("bio_id") String cvId, @Field("questionsAndAnswers[]") ArrayList<Question> questionsAndAnswers);

    @GET("v5/job/{job_id}/application")
    Observable<JobApplication> getQuestions(@Path("job_id") String jobId);


    @GET("v5/application_statistic/{id}")
    Observable<StatisticData> getStatistic(@Path("id") Integer id);

    @POST("v5/application_external_link/{job_id}")
    Observable<com.taltenor.poslovi.domain.Error> applyExternal(@Path("job_id") String jobId);

    @GET("v5/job_application/{id}")
    Observable<JobApplication> getApplication(@Path("id") Integer id);

    @GET("v5/application_documents/{id}")
    Observable<ArrayList<Document>> getDocuments(@Path("id") Integer id);

    /**
     * Consent values are sent without further url encoding, one consents[] field per list entry.
     */
    @FormUrlEncoded
    @POST("v5/consents/application")
    Observable<com.taltenor.poslovi.domain.Error> sendApplicationConsent(@Field("user_id") String userId, @Field(value = "consents[]", encoded = true) ArrayList<String> data, @Field("application_id") Integer jobApplicationId);

    @FormUrlEncoded
    @POST("v5/application_save_note")
    Observable<ServerResponse> saveNote(@Field("id") Integer id, @Field("note") String note);
}
