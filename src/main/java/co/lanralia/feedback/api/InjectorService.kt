/*
 * Lazily builds one shared ApiService from Retrofit. It uses an OkHttp client with 30-second
 * connect and read timeouts and a Gson converter that writes nulls and upper-camel-case field
 * names.
 */
package co.lanralia.feedback.api

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object InjectorService {
    private val okHttpClient = OkHttpClient()
        .newBuilder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
    /**
     * With UPPER_CAMEL_CASE, a field named appId is read and written as AppId in JSON.
     */
    private val gson = GsonBuilder()
        .enableComplexMapKeySerialization()
        .serializeNulls()
        .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
        .create()
    /**
     * Must be set before appService is first read. Later changes have no effect because the
     * service is created only once.
     */
    var url = ""
    val appService: ApiService by lazy(ServiceFactory.instance)

    private class ServiceFactory private constructor() : Function0<ApiService> {

        // falls back to the default API host when no url has been set
        override operator fun invoke(): ApiService =
            Retrofit.Builder()
                .client(okHttpClient.build())
                .baseUrl(if (url.isEmpty()) ConstantsApp.URL else url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(ApiService::class.java)

        companion object {
            val instance = ServiceFactory()
        }
    }

}
