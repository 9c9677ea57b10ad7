/*
 * Builds one shared Retrofit implementation of IApiClient the first time it is accessed, and holds
 * the fixed path fragments and page addresses the app uses. Every request passes through
 * RequestInterceptor and then the logging interceptor, and bodies are converted with Moshi.
 */
package com.galrevik.dahadaha

import app.network.interceptor.RequestInterceptor
import com.galrevik.BuildConfig
import com.galrevik.dahadaha.helpers.DateJsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class ApiClient {

    companion object {
        val shared: IApiClient
            get() = sharedLazy.value

        /**
         * lazy in its default synchronized mode builds the client only once, on the first read of
         * shared, even when several threads read it at the same time.
         */
        private val sharedLazy = lazy {
            // Bodies carry tokens and personal data: only a debug build logs them.
            val httpLoggingInterceptor = HttpLoggingInterceptor()
                .setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)


            // OkHttp runs application interceptors in the order they are added, so the logger sees
            // each request after RequestInterceptor has changed it.
            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(RequestInterceptor.instance)
                .addInterceptor(httpLoggingInterceptor)
                .build()


            // KotlinJsonAdapterFactory maps Kotlin classes by reflection, while Date fields are
            // read and written by DateJsonAdapter.
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .add(Date::class.java, DateJsonAdapter())
                .build()


            // The dahadaha.api.url system property, when set, replaces the fallback base URL, and
            // Retrofit requires a base URL that ends with a slash.
            val retrofitClient = Retrofit.Builder()
                .baseUrl(System.getProperty("dahadaha.api.url") ?: "https://api.rewards.example/")
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()

            retrofitClient.create(IApiClient::class.java)
        }

        const val URL_SUFFIX_BASE = ".rewards.example"
        const val URL_SUFFIX_LOGIN = "oauthv3/login"
        const val URL_SUFFIX_REGISTER = "oauthv3/register"
        const val URL_SUFFIX_USER_PROFILE = "oauthv3/my-profile"
        const val URL_SUFFIX_SUCCESS_LOGIN = "login_success.html"
        const val URL_SUFFIX_SUCCESS_PROFILE = "profile_success.html"

        // urls
        const val URL_PROFILE = "https://www.rewards.example/oauthv3/my-profile.html"
        const val URL_LOGIN = "https://www.rewards.example/oauthv3/login.html"
        const val URL_REGISTER = "https://www.rewards.example/oauthv3/register.html"


        const val URL_GDPR = "https://www.rewards.example/web/kvkk/aydinlatma-metni.html"
        const val URL_COOKIE = "https://www.rewards.example/web/kvkk/cookie.html"
    }


}
