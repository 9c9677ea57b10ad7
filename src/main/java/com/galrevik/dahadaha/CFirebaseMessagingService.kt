/*
 * Turns incoming push data messages into a notification that opens SplashActivity, passing the
 * deeplink value as intent data when present. Each new push token is reported to AppsFlyer and to
 * the backend. The backend call uses an ApiCallback whose failure paths are both emptied, so a
 * failed token upload never shows a popup.
 */
package com.galrevik.dahadaha

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.appsflyer.AppsFlyerLib
import com.galrevik.dahadaha.models.PushData
import com.galrevik.dahadaha.screens.SplashActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class CFirebaseMessagingService: FirebaseMessagingService() {


    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val deepLink = remoteMessage.data["deeplink"]
        var title = remoteMessage.data["title"]
        val message = remoteMessage.data["body"]

        // A message that carries the af-uinstall-tracking key stops here and shows nothing.
        if (remoteMessage.data.containsKey("af-uinstall-tracking")) {
            return
        }

        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (deepLink != null) {
            intent.data = Uri.parse(deepLink)
        }

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so tapping the notification
        // opens the splash screen a single time.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.default_notification_channel_id)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.app_icon)
            .setContentTitle(title ?: getString(R.string.app_name))
            .setContentText(message ?: "")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // reset the user's settings for it, so this call can repeat on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, "Rewards", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }

        // Because the id is always 0, each new notification replaces the one shown before it.
        notificationManager.notify(0, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        // update app token
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token);

        // update backend token
        val pushData = PushData()
        pushData.token = token
        pushData.cdsuuid = App.currentApp.webViewCDSUUID ?: ""

        // onFailure is replaced outright, so a network failure neither shows a popup nor reaches
        // onResult. A non-2xx response still calls onResult with null.
        ApiClient.shared.savePushToken(pushData).enqueue(object: ApiCallback<ResponseBody>(){
            override fun onResult(response: Response<ResponseBody>?) {
                // This runs on both success and server error, so the token is logged in either
                // case.
                Log.e("token", pushData.token ?: "")
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }

            override fun showErrorMessageFor(response: Response<ResponseBody>) {
                // override and disable error message
            }
        })
    }
}
