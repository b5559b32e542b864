/*
 * Declares the account endpoints: email and social login, registration with consent submission,
 * and email confirmation. They also cover password reset and change, basic profile reads and
 * updates, and terms-of-service retrieval and acceptance. Credentials and profile data travel as
 * url-encoded form fields, and user ids go into the path unencoded.
 */
package com.taltenor.poslovi.services.retrofit;

import com.lorlerex.domain.User;
import com.taltenor.poslovi.domain.GDPR;
import com.taltenor.poslovi.domain.ServerResponse;
import com.taltenor.poslovi.domain.SocialLoginData;
import com.taltenor.poslovi.domain.Tos;

import java.util.ArrayList;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import rx.Observable;

public interface UserService {

    @FormUrlEncoded
    @POST("v5/user/login")
    Observable<User> login(@Field("email") String email, @Field("password") String password);

    /**
     * The provider enum is sent in its string form; a null token_secret is left out of the form.
     */
    @FormUrlEncoded
    @POST("v5/user/social_login")
    Observable<User> socialLogin(@Field("provider_name") SocialLoginData.ProviderName providerName, @Field("token") String socialAccessToken, @Field("token_secret") String token_secret);

    @FormUrlEncoded
    @POST("v5/user")
    Observable<User> register(@Field("email") String email, @Field("password") String password, @Field("password_repeat") String passwordRepeat, @Field("name") String name, @Field("last_name") String lastName);

    /**
     * The first argument fills user_id and the second fills user_uid.
     */
    @FormUrlEncoded
    @POST("v5/confirm_email")
    Observable<User> confirmEmail(@Field("user_id") String userFirebaseId, @Field("user_uid") String userId);

    @FormUrlEncoded
    @POST("v5/user/send_forgot_password_mail")
    Observable<ServerResponse> sendResetPasswordLink(@Field("email") String email);

    @FormUrlEncoded
    @POST("v5/user/reset_forgot_password")
    Observable<User> resetForgotPassword(@Field("userId") String userId, @Field("actKey") String code, @Field("password") String password);

    /**
     * The current password goes in the password field and the new one in new_password.
     */
    @FormUrlEncoded
    @POST("v5/user/{user_id}/change_password")
    Observable<User> changePassword(@Path(value = "user_id", encoded = true) String userId, @Field("password") String oldPassword, @Field("new_password") String password);

    @FormUrlEncoded
    @PUT("v5/user/{user_id}/basic_profile")
    Observable<User> changeProfile(@Path(value = "user_id", encoded = true) String userId, @Field("name") String firstName, @Field("last_name") String lastName, @Field("phone") String phone);

    @GET("v5/user/{user_id}/basic_profile")
    Observable<User> getProfile(@Path(value = "user_id", encoded = true) String userId);

    @GET("v5/required_consents/registration")
    Observable<GDPR> getRegistrationGDPR();

    /**
     * Each consent string becomes its own consents[] field.
     */
    @FormUrlEncoded
    @POST("v5/consents/registration")
    Observable<com.taltenor.poslovi.domain.Error> sendRegistrationConsent(@Field("user_id") String userId, @Field("consents[]") ArrayList<String> data);

    /**
     * The app version fills the path with normal encoding, unlike the user-id paths.
     */
    @GET("v5/terms_of_service/{app_version}")
    Observable<ServerResponse> getTosPage(@Path("app_version") String application_version);

    @GET("v5/tos/{user_id}")
    Observable<Tos> getTos(@Path(value = "user_id", encoded = true) String userId);

    /**
     * Sends a PUT with no body to the same path that getTos reads.
     */
    @PUT("v5/tos/{user_id}")
    Observable<Tos> putTos(@Path(value = "user_id", encoded = true) String userId);
}
