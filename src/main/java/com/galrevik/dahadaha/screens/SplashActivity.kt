/*
 * Shows a launch screen and logs a push-notification open when the launch intent carries a
 * notification id. One second later it asks the server whether a splash page should be shown. The
 * server's reply can log the user out, and it can keep this screen open with HTML content in a
 * WebView and an optional close bar. Every other outcome goes to finishToNextScreen, which opens
 * either onboarding or home: no list item, an item not meant for display, no splash data, an error
 * response or a failure. navButtonEnabled ties that reply to back-press handling, and
 * deeplinkBundle carries the launch link into the home navigation.
 */
package com.galrevik.dahadaha.screens

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.WebView

import androidx.constraintlayout.widget.ConstraintLayout

import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.DeeplinkHelper
import com.galrevik.dahadaha.models.CheckSplashData
import com.galrevik.dahadaha.models.CheckSplashRequest
import com.galrevik.dahadaha.models.SplashScreenData
import com.galrevik.dahadaha.views.NavbarView

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import retrofit2.Call
import retrofit2.Response

class SplashActivity : BaseActivity() {

    /**
     * Set from the server's buttonEnabled flag; while false, the back press is ignored.
     */
    private var navButtonEnabled=false
    /**
     * Built from the launch intent's data and later passed to navigateBackHome.
     */
    private var deeplinkBundle:Bundle?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val navView = findViewById<NavbarView>(R.id.splash_navBar)
        navView.type = NavbarView.Type.Close

        //region handle deep linking
        intent.let {
            deeplinkBundle = DeeplinkHelper.setupDeeplinkBundle(it.data)
            val bundle = it.extras
            // Only runs when the extra is present; an empty value is logged as "empty".
            if (bundle?.get("id-audience-frequency") != null) {
                val newBundle = Bundle()
                val notificationId: String =
                    if (bundle.get("id-audience-frequency").toString().isNotEmpty()) bundle.get("id-audience-frequency").toString()
                    else "empty"
                newBundle.putString("pn_id", notificationId)

                var hashedUuid: String? = null
                // With no current consumer, the string "empty" is hashed instead.
                val uid = App.currentApp.currentConsumer?.cdsuuid ?: "empty"
                try {
                    // If the algorithm is missing, digest!! throws, the outer catch absorbs it,
                    // and hashedUuid stays null in the logged bundle.
                    var digest: MessageDigest? = null
                    try {
                        digest = MessageDigest.getInstance("SHA-256")
                    } catch (e1: NoSuchAlgorithmException) {
                        e1.printStackTrace()
                    }

                    digest!!.reset()
                    val hash = digest.digest(uid.toByteArray())
                    // SHA-256 gives 32 bytes, so the id becomes 64 lowercase hex characters.
                    hashedUuid = toHexString(hash)
                } catch (e: Exception) {
                }

                newBundle.putString("cds_hashed_uuid", hashedUuid)
                firebaseAnalytics.logEvent("pn_open", newBundle)
            }
        }
        //endregion

        Handler().postDelayed({ if(!this@SplashActivity.isFinishing) {
            // Runs one second after onCreate and only if the screen is not already finishing, for
            // example after a quick back press.
            val data = CheckSplashRequest()
            data.version = "1.1.11"

            // Every path through these callbacks ends either in finishToNextScreen or in the
            // return that keeps the splash page open.
            ApiClient.shared.checkSplash(data).enqueue(object : ApiCallback<List<CheckSplashData>>() {

                override fun onResult(response: Response<List<CheckSplashData>>?) {
                    if (!this@SplashActivity.isFinishing) {

                        // Only the first list item is used. A null or empty body falls through to
                        // finishToNextScreen.
                        val res = response?.body()
                        res?.firstOrNull()?.let { item ->
                            App.currentApp.redirectData = item.redirectData
                            // The logout check only runs when the redirect data asks for a login
                            // redirect.
                            item.redirectData?.let { redirectData ->
                                if (redirectData.redirectLogin) {
                                    val logedInCDSVersion =App.currentApp.logedInCDSVersion
                                    // Logout happens when no logout redirect is recorded and web
                                    // view user data exists. It also happens when the stored login
                                    // version is lower than the server's, e.g. "1.2" against 2.0;
                                    // a version that is no number (e.g. "1.2.3") is never lower.
                                    val mustLogout = !(App.currentApp.redirectLogoutState
                                            || App.currentApp.webViewUserData == null)
                                            || (!logedInCDSVersion.isNullOrEmpty() && App.currentApp.redirectData != null
                                            && runCatching { logedInCDSVersion.toDouble() < redirectData.cdsVersion!!.toDouble() }.getOrDefault(false))
                                    // After logout, redirectLogoutState is set to true, so the
                                    // first condition no longer holds; the version comparison can
                                    // still trigger a logout.
                                    if(mustLogout){
                                        App.currentApp.onLogout()
                                        App.currentApp.redirectLogoutState = true
                                    }
                                }
                            }

                            // If display is false or splashScreenData is null, the code falls
                            // through to finishToNextScreen.
                            if (item.display) {
                                val splashScreenData: SplashScreenData? = item.splashScreenData
                                if (splashScreenData != null) {
                                    findViewById<ConstraintLayout>(R.id.splash_main).setBackgroundColor(
                                        Color.WHITE
                                    )

                                    // One flag controls both the close bar's visibility and
                                    // whether onBackPressed may leave the screen.
                                    if (splashScreenData.buttonEnabled) {
                                        this@SplashActivity.navButtonEnabled=true
                                        findViewById<NavbarView>(R.id.splash_navBar).visibility= View.VISIBLE
                                    } else {
                                        this@SplashActivity.navButtonEnabled=false
                                        findViewById<NavbarView>(R.id.splash_navBar).visibility= View.GONE
                                    }

                                    // With null content the WebView stays hidden, but the screen
                                    // still stays open because of the return below.
                                    if (splashScreenData.content != null) {
                                        findViewById<WebView>(R.id.splash_webview).visibility= View.VISIBLE
                                        findViewById<WebView>(R.id.splash_webview).settings.javaScriptEnabled = true
                                        findViewById<WebView>(R.id.splash_webview).settings.domStorageEnabled = true
                                        findViewById<WebView>(R.id.splash_webview).settings.javaScriptCanOpenWindowsAutomatically = true
                                        findViewById<WebView>(R.id.splash_webview).loadDataWithBaseURL(
                                            null, splashScreenData.content!!, "text/html", "UTF-8", null
                                        )
                                    }
                                    // Skips finishToNextScreen. Here the screen only moves on
                                    // through onBackPressed when the button was enabled.
                                    return
                                }
                            }
                        }
                        finishToNextScreen()
                    }
                }

                // Error responses and network failures both act like a reply with no splash page.
                override fun showErrorMessageFor(response: Response<List<CheckSplashData>>) {
                    finishToNextScreen()
                }

                override fun onFailure(call: Call<List<CheckSplashData>>, t: Throwable) {
                    finishToNextScreen()
                }

            })

        } }, (1000))

        // These calls run right away in onCreate, before the delayed server request.
        App.currentApp.clearLaunchReviewFlow()
        App.currentApp.willPromotionsReload()
        App.currentApp.willWalletShow()
    }

    override fun onBackPressed() {
        // super is not called, so without an enabled button the back press does nothing.
        if(navButtonEnabled)
            finishToNextScreen()
    }

    /**
     * Masking with 0xFF makes bytes unsigned; for example, byte -1 becomes 255 and is written as
     * "ff", always two characters per byte.
     */
    fun toHexString(bytes: ByteArray): String {
        val formatter = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            formatter.append(String.format("%02x", b.toInt() and 0xFF))
        }
        return formatter.toString()
    }

    fun finishToNextScreen(){
        try {
            // finish() makes isFinishing true, so a second call, such as a back press after the
            // server reply, does not navigate again. Any exception thrown during navigation is
            // silently ignored.
            if (!this@SplashActivity.isFinishing) {
                if (App.currentApp.willOnboardingShow()) {
                    App.currentApp
                        .navigateToOnboarding(packageName)
                } else {
                    App.currentApp
                        .navigateBackHome(this.deeplinkBundle, packageName)
                }
                this@SplashActivity.finish()
            }
        } catch (e: Exception){

        }
    }
}
