package com.dallefen.vaillant.base

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.dallefen.vaillant.utils.SessionPreferences

import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class App : Application() {


    companion object {

        lateinit var instance: App
            private set

        lateinit var sessionPreferences: SessionPreferences
            private set


        /**
         * Built on first access and reused afterwards, so it must not be read before onCreate has
         * set instance.
         */
        val retrofitInstance: Retrofit by lazy {
            instance.initRetrofitInstance()
        }

        /**
         * Has a private setter and is never assigned here, so it stays false.
         */
        var isActivityVisible: Boolean = false
            private set
    }


    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        // Installs the extra dex files before anything else in the app loads classes from them.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        // Must run before any code reads instance or retrofitInstance.
        instance = this

        sessionPreferences = SessionPreferences(this)

        FirebaseApp.initializeApp(this)
        FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true)
    }

    /**
     * Each connect or read waits up to 20 seconds before failing.
     */
    private fun initRetrofitInstance(): Retrofit {
        val client: OkHttpClient = OkHttpClient.Builder()
            .cookieJar(MyCookieJar())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        return Retrofit.Builder()
            .baseUrl("https://portal.example/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Holds the latest cookie of each name, domain and path and sends them to every URL, whatever
     * the host. Nothing is kept on disk, so the cookies are lost when the process dies.
     */
    inner class MyCookieJar : CookieJar {
        private var cookies: List<Cookie> = emptyList()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // A new cookie replaces the one with its name, domain and path; the others stay.
            this.cookies = this.cookies.filter { old ->
                cookies.none { it.name() == old.name() && it.domain() == old.domain() && it.path() == old.path() }
            } + cookies
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            return cookies
        }
    }
}
