/*
 * Declares the Retrofit HTTP endpoints the app calls: an OAuth token request, an app login,
 * push-token registration and removal, menu and menu-data fetches, and marking notifications as
 * opened. Each POST sends its arguments as form fields. RetrofitClient builds the implementation,
 * adds the shared headers and turns the JSON replies into the returned models.
 */
package com.dallefen.vaillant.utils

import com.dallefen.vaillant.dataModel.OauthToken
import com.dallefen.vaillant.dataModel.PushToken
import com.dallefen.vaillant.dataModel.TokenModel
import com.dallefen.vaillant.dataModel.UserMenus
import com.dallefen.vaillant.dataModel.UserMenusData
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    @FormUrlEncoded
    @POST("/oauth/token")
    fun getAccessToken(
        @Field("grant_type") grantType: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("scope") scope: String
    ): Call<OauthToken>

    @FormUrlEncoded
    @POST("/loginservices/app-login")
    fun login(
        @Field("brand") brand: String,
        @Field("os") os: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("appVersion") appVersion: String
    ): Call<TokenModel>

    /**
     * Takes a URL whose query is already built in, and a relative one is resolved against the base
     * URL. Void means the reply body is discarded, not parsed.
     */
    @GET
    fun appLogin(@Url urlWithParams: String): Call<Void>

    @FormUrlEncoded
    @POST("/notificationservices/add-push-token")
    fun sendPushToken(
        @Field("brand") brand: String,
        @Field("userId") userId: String,
        @Field("token") pushToken: String,
        @Field("os") os: String,
    ): Call<PushToken>

    @FormUrlEncoded
    @POST("/notificationservices/remove-push-token")
    fun removePushToken(
        @Field("brand") brand: String,
        @Field("userId") userId: String,
        @Field("token") pushToken: String,
        @Field("os") os: String,
    ): Call<PushToken>

    @FormUrlEncoded
    @POST("/menuservices/get-user-menus")
    fun getUserMenus(
        @Field("brand") brand: String,
        @Field("userId") userId: String
    ): Call<UserMenus>

    @FormUrlEncoded
    @POST("/notificationservices/mark-notifications-open")
    fun markNotificationsOpen(
        @Field("brand") brand: String,
        @Field("userId") userId: String
    ): Call<PushToken>

    @FormUrlEncoded
    @POST("/menuservices/get-menu-data")
    fun getUserMenusData(
        @Field("brand") brand: String,
        @Field("userId") userId: String
    ): Call<UserMenusData>
}
