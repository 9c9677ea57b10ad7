/*
 * Turns Retrofit's two callbacks into a single onResult call. A successful response is passed
 * through as is. A network failure or a non-2xx response first shows an error popup, unless silent
 * is set, and then delivers null. Any exception thrown inside, including one from onResult, is
 * caught and goes no further.
 */
package com.galrevik.dahadaha

import com.galrevik.dahadaha.popups.Popup
import java.io.IOException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * silent is a public var, so it can change after construction. It only controls the popups, never
 * whether onResult runs.
 */
abstract class ApiCallback<T>(
    var silent: Boolean = false
): Callback<T> {

    abstract fun onResult(response: Response<T>?)

    override fun onFailure(call: Call<T>, t: Throwable) {
        try {
            if (!silent){
                val title = App.currentApp.getString(R.string.error_title_network)
                val message = App.currentApp.getString(R.string.error_message_network)
                Popup.showErrorPopup(title, message)
            }

            onResult(null)
        } catch (e: Exception) {

        }
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        try {
            if (response.isSuccessful) {
                onResult(response)
            } else {
                if (!silent){
                    showErrorMessageFor(response)
                }

                onResult(null)
            }
        } catch (e: Exception) {

        }
    }

    @Throws(IOException::class)
    open fun showErrorMessageFor(response: Response<T>) {
        try {
            val title = App.currentApp.getString(R.string.error_title_server)
            val message = App.currentApp.getString(R.string.error_message_server)
            Popup.showErrorPopup(title, message)
        } catch (e: Exception) {

        }
    }
}
