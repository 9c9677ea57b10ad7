/*
 * Last step of the login WebView chain. It receives the hashed user id together with the decoded
 * user JSON passed down the chain, parses the user and fills the app-wide session state. It then
 * sends the profile and device details to the backend, requests a messaging token and sets
 * analytics properties before broadcasting the login. It reaches the login activity only through
 * the chain of callback references.
 */
package app.callbacks

import android.os.Build
import android.provider.Settings
import android.util.Log
import android.webkit.ValueCallback
import org.json.JSONTokener
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.ConsumerData
import com.galrevik.dahadaha.models.ConsumerDevice
import com.galrevik.dahadaha.models.ConsumerRequest
import com.galrevik.dahadaha.models.WebviewUserDataContainer
import com.galrevik.dahadaha.screens.LoginActivityReadUserDataListener
import com.google.firebase.messaging.FirebaseMessaging
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Receives the hashed user id from the webview session
 * and stores the logged-in user's data in the app
 */
class UserDataCallback(
    private val sessionCallback: SessionHashCallback,
    private val userDataJson: String
) : ValueCallback<String> {

    /**
     * Unlike the earlier steps, this one has no blank or "null" check, so the code below runs even
     * when the hashed id key is absent.
     */
    override fun onReceiveValue(value: String?) {
        val hashedUId = value
        Log.d("DahaDaha", "hashedUserID: $hashedUId")
        // Analytics gets the id exactly as received, JSON quotes included; only a null value is
        // replaced by "empty".
        sessionCallback.userCallback
            .currentUserCallback.loginCallback.activity.firebaseAnalytics
            .setUserId(hashedUId ?: "empty")
        // userDataJson is the decoded user as a quoted JSON string. nextValue unwraps it to the
        // inner JSON text that Moshi parses next, and malformed input throws out of this callback.
        val mUserData = JSONTokener(userDataJson.trim()).nextValue().toString()
        val container = App.currentApp.moshi.adapter(WebviewUserDataContainer::class.java).fromJson(mUserData)
        // A JSON null body gives a null container, which skips all storing, network calls,
        // analytics and the login broadcast.
        if (container != null) {
            // The cdsuuid comes from CurrentUserCallback and is trimmed before it is stored, both
            // here and on the consumer.
            App.currentApp.webViewCDSUUID = sessionCallback.userCallback.cdsuuid.trim()
            App.currentApp.webViewUserData = mUserData
            // Only an explicit redirectLogin of true sets the logout state; a missing redirectData
            // leaves it unchanged.
            if (App.currentApp.redirectData?.redirectLogin == true) {
                App.currentApp.redirectLogoutState = true
            }
            App.currentApp.logedInCDSVersion = App.currentApp.redirectData?.cdsVersion ?: ""
            // Absent user fields become empty strings, except birthdate, which stays nullable.
            App.currentApp.currentConsumer = ConsumerData().also { consumer ->
                consumer.cdsuuid = sessionCallback.userCallback.cdsuuid.trim()
                consumer.name = container.user?.givenName ?: ""
                consumer.surname = container.user?.familyName ?: ""
                consumer.email = container.user?.email ?: ""
                consumer.msisdn = container.user?.mobileNumber ?: ""
                consumer.country = container.user?.residency?.country ?: ""
                consumer.city = container.user?.mailingAddress?.municipality ?: ""
                consumer.birthdate = container.user?.birthday
            }
            // The request copies the consumer just built, field by field, and adds device details.
            val consumerObj = ConsumerRequest()
            consumerObj.cdsuuid = App.currentApp.currentConsumer?.cdsuuid ?: ""
            consumerObj.name = App.currentApp.currentConsumer?.name ?: ""
            consumerObj.surname = App.currentApp.currentConsumer?.surname ?: ""
            consumerObj.email = App.currentApp.currentConsumer?.email ?: ""
            consumerObj.msisdn = App.currentApp.currentConsumer?.msisdn ?: ""
            consumerObj.country = App.currentApp.currentConsumer?.country ?: ""
            consumerObj.city = App.currentApp.currentConsumer?.city ?: ""
            consumerObj.birthdate = App.currentApp.currentConsumer?.birthdate
            consumerObj.device = ConsumerDevice().apply {
                // ANDROID_ID is read through the login activity's content resolver; a null result
                // is stored as "unknown".
                val mId = Settings.Secure.getString(
                    sessionCallback.userCallback.currentUserCallback.loginCallback.activity.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                id = mId ?: "unknown"
                brand = Build.BRAND ?: "unknown"
                model = Build.MODEL ?: "unknown"
                osVersion = Build.VERSION.RELEASE
                appVersion = "1.1.11"
            }
            // Saving runs asynchronously and its result is discarded, so the login continues
            // without waiting for the server.
            ApiClient.shared.saveConsumer(consumerObj).enqueue(object : ApiCallback<ResponseBody>(true) {
                override fun onResult(response: Response<ResponseBody>?) {}
            })

            // The messaging token is fetched in the background, and
            // LoginActivityReadUserDataListener handles its completion.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(LoginActivityReadUserDataListener)

            // Analytics properties fall back to empty strings when gender or city is missing;
            // dates go through Utils.convertDateToAnalytics.
            sessionCallback.userCallback.currentUserCallback.loginCallback.activity.firebaseAnalytics.setUserProperty(
                "cds_gender",
                container.user?.gender ?: ""
            )
            sessionCallback.userCallback.currentUserCallback.loginCallback.activity.firebaseAnalytics.setUserProperty(
                "cds_birthdate",
                Utils.convertDateToAnalytics(container.user?.birthday)
            )
            sessionCallback.userCallback.currentUserCallback.loginCallback.activity.firebaseAnalytics.setUserProperty(
                "cds_city",
                container.user?.mailingAddress?.municipality ?: ""
            )
            sessionCallback.userCallback.currentUserCallback.loginCallback.activity.firebaseAnalytics.setUserProperty(
                "cds_account_date",
                Utils.convertDateToAnalytics(container.user?.created)
            )

            // The broadcast is sent last, after every app-wide field above is set.
            App.currentApp.sendLoggedBroadcast(App.currentApp.packageName)
        }
    }
}
