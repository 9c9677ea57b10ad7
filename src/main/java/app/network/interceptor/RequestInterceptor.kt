package app.network.interceptor

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the header every API call shares: the app reads JSON only. ApiClient adds it before the
 * logger, so logged requests show it.
 */
class RequestInterceptor private constructor() : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Accept", "application/json")
            .build()
        return chain.proceed(request)
    }

    companion object {
        val instance = RequestInterceptor()
    }
}
