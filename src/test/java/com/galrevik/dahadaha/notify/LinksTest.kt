/*
 * Checks deep links and push messages, which pass through SplashActivity to their screens.
 * RecordedAnalytics, installed by LinksTest's @Config, replaces FirebaseAnalytics.logEvent and
 * records each call in a static list. That list is not reset between tests, so a test clears it
 * before the step whose events it checks. Links are opened as VIEW intents on the stub site.
 * Pushes go straight into a Robolectric-built CFirebaseMessagingService, and their notifications
 * are read from the shadow NotificationManager.
 */
package com.galrevik.dahadaha.notify

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.CFirebaseMessagingService
import com.galrevik.dahadaha.screens.LoginActivity
import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.NotificationsActivity
import com.galrevik.dahadaha.screens.PromotionDetailActivity
import com.galrevik.dahadaha.screens.SplashActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.RemoteMessage
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.api.o
import stubs.api.s
import stubs.host.Host
import stubs.signin.SignInPage

/** Records the analytics events the app logs (Firebase Analytics has no measurement service here). */
@Implements(FirebaseAnalytics::class)
class RecordedAnalytics {
    /**
     * Static so every shadow instance adds to one list; only a test's own clear() empties it.
     */
    companion object { val events = mutableListOf<Pair<String, Bundle?>>() }

    @Implementation
    fun logEvent(name: String, params: Bundle?) { events += name to params }
}

/** Deep links and push messages, through SplashActivity to their screens. */
@Config(shadows = [RecordedAnalytics::class])
class LinksTest : AppTest() {

    /**
     * Starts the app with a VIEW intent for this path on the stub site.
     */
    private fun open(path: String) = driver.start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.rewards.example/$path")))

    private fun page() = shadowOf(driver.views().filterIsInstance<WebView>().first()).lastLoadedUrl

    /**
     * A tab counts as shown when its button is selected.
     */
    private fun onTab(tab: String) {
        assertTrue(driver.activity is MainActivity)
        assertTrue(tab, driver.view(tab).isSelected)
    }

    @Test
    fun aLinkGoesThroughTheSplashToItsScreenSignedInOrNotAsTheScreenRequires() {
        home()
        // A promotion link opens its screen while signed out.
        assertTrue(open("kampanya/101").activity is PromotionDetailActivity)
        assertTrue(("promotionDetail_titleText" to "Kodu gir, kahven bizden") in driver.texts())
        open("login")
        assertTrue(driver.activity is LoginActivity)
        assertEquals("https://www.rewards.example/oauthv3/login.html", page())
        open("signup")
        assertEquals("https://www.rewards.example/oauthv3/register.html", page())
        // Signed out, these three links land on the promotions tab instead of their screens.
        for (signedInOnly in listOf("wallet", "notifications", "bilgilerim")) {
            open(signedInOnly)
            onTab("actMain_promotionsButton")
        }

        driver.tap("navbar_loginButton")
        SignInPage.signIn(driver.views().filterIsInstance<WebView>().first())
        driver.follow()
        // Signed in, the same links open their screens. A login link lands on the promotions tab,
        // as does the unknown path yardim.
        assertTrue(open("notifications").activity is NotificationsActivity)
        open("wallet")
        onTab("actMain_walletButton")
        open("bilgilerim")
        assertEquals("https://www.rewards.example/oauthv3/my-profile.html", page())
        open("login")
        onTab("actMain_promotionsButton")
        open("yardim")
        onTab("actMain_promotionsButton")
    }

    @Test
    fun aPushPostsANotificationThatOpensItsLinkItsOpenIsLoggedAndANewTokenIsSaved() {
        signedIn()
        // The service is built and created by Robolectric so its callbacks can be called directly.
        val service = Robolectric.buildService(CFirebaseMessagingService::class.java).create().get()
        val tray = shadowOf(driver.app.getSystemService(NotificationManager::class.java))
        // A message with only this key posts no notification.
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("af-uinstall-tracking", "1") }))
        assertEquals(0, tray.allNotifications.size)

        val link = "https://www.rewards.example/kampanya/107"
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "Günün interneti"); putString("body", "1 GB seni bekliyor"); putString("deeplink", link)
        }))
        val posted = tray.allNotifications.single()
        assertEquals("Günün interneti", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The notification's tap intent targets SplashActivity with the push's link as data, and
        // starting it reaches promotion 107.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component!!.className)
        assertEquals(link, tap.dataString)
        assertTrue(driver.start(tap).activity is PromotionDetailActivity)
        assertTrue(("promotionDetail_titleText" to "Her gün 1 GB internet") in driver.texts())

        // A push the system shows opens the launcher with the push's data.
        RecordedAnalytics.events.clear()
        // Starts the launcher intent with the push's id extra, as the system does for a push it
        // shows itself. The app must log one pn_open event.
        driver.start(driver.app.packageManager.getLaunchIntentForPackage(driver.app.packageName)!!.putExtra("id-audience-frequency", "pn-107"))
        val open = RecordedAnalytics.events.single { it.first == "pn_open" }.second!!
        val cdsuuid = App.currentApp.currentConsumer!!.cdsuuid!!
        // Lowercase hex of the SHA-256 of the CDSUUID's UTF-8 bytes, the form expected in
        // cds_hashed_uuid.
        val hash = MessageDigest.getInstance("SHA-256").digest(cdsuuid.toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("pn-107/$hash", "${open.getString("pn_id")}/${open.getString("cds_hashed_uuid")}")

        // A new token is sent to the server under the signed-in user's id; follow waits for that
        // request before reading the server's data.
        service.onNewToken("token-107")
        driver.follow()
        assertEquals("token-107", Host.api!!.rewards.data.o("pushTokens").s(App.currentApp.webViewCDSUUID!!))
    }
}
