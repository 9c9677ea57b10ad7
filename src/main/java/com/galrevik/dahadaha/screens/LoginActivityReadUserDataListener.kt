package com.galrevik.dahadaha.screens

import android.util.Log
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.models.PushData
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

/**
 * Receives the push token once the login has stored the consumer, and saves it for that consumer
 * the same way CFirebaseMessagingService.onNewToken does. A failed token request saves nothing.
 */
object LoginActivityReadUserDataListener : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (!task.isSuccessful) return

        val pushData = PushData()
        pushData.token = task.result
        // Empty cdsuuid when none is stored.
        pushData.cdsuuid = App.currentApp.webViewCDSUUID ?: ""

        // No popup on errors: this runs in the background after the login screen has closed.
        ApiClient.shared.savePushToken(pushData).enqueue(object: ApiCallback<ResponseBody>(){
            override fun onResult(response: Response<ResponseBody>?) {
                Log.e("token", pushData.token ?: "")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }

            override fun showErrorMessageFor(response: Response<ResponseBody>) {
            }
        })
    }
}
