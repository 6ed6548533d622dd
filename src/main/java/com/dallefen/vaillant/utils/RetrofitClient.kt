/*
 * Builds one Retrofit instance on the first use of apiService and reuses it afterwards. Its OkHttp
 * client times out connect, read and write after 30 seconds each and adds an Authorization and a
 * Content-Language header to every request. Gson reads the replies, with custom deserializers for
 * the token and user-menu models.
 */
package com.dallefen.vaillant.utils

import com.dallefen.vaillant.base.App
import com.dallefen.vaillant.dataModel.OauthToken
import com.dallefen.vaillant.dataModel.OauthTokenDeserializer
import com.dallefen.vaillant.dataModel.TokenModel
import com.dallefen.vaillant.dataModel.TokenModelDeserializer
import com.dallefen.vaillant.dataModel.UserMenus
import com.dallefen.vaillant.dataModel.UserMenusDeserializer
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClient {
    private const val BASE_URL = "https://backend-service.example/"
    private var retrofit: Retrofit? = null

    /**
     * Each read creates a new ApiService proxy from the cached Retrofit, so the client setup below
     * runs only while retrofit is still null.
     */
    val apiService: ApiService get() {
        if (retrofit == null) {
            val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        // The token is read from the preferences on every request, not when the
                        // client is built. A token saved after login therefore applies to the next
                        // call without rebuilding anything.
                        val accessToken = "Bearer ${App.sessionPreferences.getString(SessionPreferences.KEY_ACCESS_TOKEN, "")}"
                        return chain.proceed(
                            chain.request().newBuilder().addHeader("Authorization", accessToken)
                                .addHeader("Content-Language", "es").build()
                        )
                    }
                }).build()

            retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                    .registerTypeAdapter(OauthToken::class.java, OauthTokenDeserializer())
                    .registerTypeAdapter(TokenModel::class.java, TokenModelDeserializer())
                    .registerTypeAdapter(UserMenus::class.java, UserMenusDeserializer())
                    .create()))
                .build()
        }

        return retrofit!!.create(ApiService::class.java)
    }
}
