/*
 * Covers the account flows from a first start against the stub servers. These are signing in or up
 * through the oauth web pages, editing the profile, logging out, the GDPR pages and the support
 * form. Sign-in goes through SignInPage on LoginActivity's WebView, then driver.follow() lets the
 * app handle the result. Assertions read both the app's stored consumer and the stub server's
 * data(). The servers keep changes between tests of this class, so feedback checks use last() or a
 * count taken at the start of the test.
 */
package com.galrevik.dahadaha.account

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.screens.GdprActivity
import com.galrevik.dahadaha.screens.GdprDetailActivity
import com.galrevik.dahadaha.screens.LoginActivity
import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.NotificationsActivity
import com.galrevik.dahadaha.screens.ProfileActivity
import com.galrevik.dahadaha.screens.SupportActivity
import com.galrevik.dahadaha.screens.WebViewActivity
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.host.Host
import stubs.signin.SignInPage

class AccountTest : AppTest() {

    /**
     * The CDSUUID the stub sign-in user gets. The app's consumer, the server's consumer record and
     * the server's push token are all keyed by it.
     */
    private val uuid = "5f0c1b2a-7d3e-4c8f-9a61-2b4d6e8f0a13"
    /**
     * Base of the oauth pages; login, register and my-profile all load under it.
     */
    private val site = "https://www.rewards.example/oauthv3"

    /**
     * Gives the texts of every view with this id name as a list, so a missing view gives an empty
     * list and a repeated one gives several entries.
     */
    private fun shown(id: String) = driver.texts().filter { it.first == id }.map { it.second }
    private fun string(id: Int, vararg args: Any) = driver.app.getString(id, *args)
    /**
     * Reads the URL last loaded by the last WebView in the driver's views.
     */
    private fun loadedUrl() = shadowOf(driver.views().filterIsInstance<WebView>().last()).lastLoadedUrl
    /**
     * Starts the app with a VIEW intent for the link, as opening it from outside the app would.
     */
    private fun open(link: String) = driver.start(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    private fun data() = Host.api!!.rewards.data

    @Test
    fun signingInStoresTheConsumerTellsTheAppAndSendsThePushToken() {
        home().tap("navbar_loginButton")
        assertEquals("$site/login.html", loadedUrl())
        // The page logs the sign-in through the app, numbers among its fields.
        val bridge = shadowOf((driver.activity as LoginActivity).webView).getJavascriptInterface("AnalyticsWebInterface")
        (bridge as LoginActivity.AnalyticsWebInterface).logEvent("login", "{\"method\":\"email\",\"step\":2}")
        SignInPage.signIn((driver.activity as LoginActivity).webView)
        driver.follow()

        assertTrue(driver.activity is MainActivity)
        val consumer = App.currentApp.currentConsumer!!
        assertEquals(listOf(uuid, "Deniz", "Kaya", "deniz.kaya@mail.example", "5321234567", "TR", "İstanbul"),
            listOf(consumer.cdsuuid, consumer.name, consumer.surname, consumer.email, consumer.msisdn, consumer.country, consumer.city))
        // Signing in also stores the uuid and the user JSON for the web views; the profile test
        // checks that logout clears both.
        assertEquals(uuid, App.currentApp.webViewCDSUUID)
        assertTrue(App.currentApp.webViewUserData!!.startsWith("{\"user\":{\"givenName\":\"Deniz\""))
        // Told through user-logged-in-out: the navbar swaps its login button for the profile button.
        assertNull(driver.find("navbar_loginButton"))
        assertTrue(driver.view("navbar_profileButton").isShown)
        // The server has the signed-in user's profile and device, and this install's push token.
        val saved = data().getAsJsonArray("consumers").map { it.asJsonObject }.single { it["CDSUUID"].asString == uuid }
        // The device record holds the app version sent with the sign-in.
        assertEquals("1.1.11", saved.getAsJsonObject("ConsumerDevice")["ApplicationVersion"].asString)
        // The token the server holds under the uuid must equal the one Firebase Messaging gives
        // this install.
        assertEquals(FirebaseMessaging.getInstance().token.result, data().getAsJsonObject("pushTokens")[uuid].asString)
        // A release build writes none of the API's requests and answers (the consumer's data) to the log.
        assertEquals(listOf<String>(), ShadowLog.getLogs().filter { uuid in it.msg }.map { it.tag })
    }

    @Test
    fun theSignUpAndMyProfileLinksOpenThosePagesAndAnEditIsStored() {
        home()
        // The signup link opens LoginActivity on the register page rather than the login page.
        open("https://www.rewards.example/signup")
        assertTrue(driver.activity is LoginActivity)
        assertEquals("$site/register.html", loadedUrl())
        SignInPage.signIn((driver.activity as LoginActivity).webView)
        driver.follow()
        assertEquals("Deniz", App.currentApp.currentConsumer?.name)

        driver.tap("navbar_profileButton").tap("profile_user_item")
        assertEquals("$site/my-profile.html", loadedUrl())
        // userWith replaces the quoted given name, so the profile page returns the user renamed
        // Derya. The app must show the new name on the profile screen and store it in the
        // consumer.
        SignInPage.signIn((driver.activity as LoginActivity).webView, userWith("\"Deniz\"", "\"Derya\""))
        driver.follow()
        assertTrue(driver.activity is ProfileActivity)
        assertEquals(listOf("Derya Kaya"), shown("profile_name"))
        assertEquals("Derya", App.currentApp.currentConsumer?.name)
    }

    @Test
    fun theProfileShowsTheUserAndItsMenuAndLoggingOutClearsWhatSigningInStored() {
        signedIn().tap("navbar_profileButton")
        assertEquals(listOf("Deniz Kaya"), shown("profile_name"))
        // The unread count is read straight from the API, so the expected description matches
        // whatever the server's data hold.
        val unread = ApiClient.shared.getNotificationCount(uuid).execute().body()!!.first().unreadCount!!
        assertTrue(unread > 0)
        assertEquals(listOf(string(R.string.profile_notification_desc, unread)), shown("profile_notification_desc"))

        driver.tap("profile_notification_item")
        assertTrue(driver.activity is NotificationsActivity)
        // Back from notifications returns to the profile; follow lets the app settle before the
        // next tap.
        driver.activity.onBackPressed()
        driver.follow()

        // Logout clears the three values sign-in stored. It also turns the profile into its
        // signed-out form, with a login button and no name or logout button.
        driver.tap("profile_logoutButton")
        assertNull(App.currentApp.currentConsumer)
        assertNull(App.currentApp.webViewCDSUUID)
        assertNull(App.currentApp.webViewUserData)
        assertEquals(listOf(string(R.string.log_in)), shown("profile_loginButton"))
        assertNull(driver.find("profile_logoutButton"))
        assertNull(driver.find("profile_name"))
        driver.tap("navbar_backButton")
        assertTrue(driver.activity is MainActivity)
        assertTrue(driver.view("navbar_loginButton").isShown)
    }

    @Test
    fun theGdprTextsAndThePromotionsWebPageOpen() {
        // The GDPR item is reachable without signing in.
        home().tap("navbar_profileButton").tap("profile_gdpr_item")
        assertTrue(driver.activity is GdprActivity)
        assertEquals(listOf(string(R.string.item_cookie_title)), shown("item_cookie"))
        driver.tap("item_gdpr")
        assertTrue(driver.activity is GdprDetailActivity)
        assertEquals(listOf(string(R.string.item_gdpr_title)), shown("gdprDetail_title"))
        assertTrue(loadedUrl().endsWith("/web/kvkk/aydinlatma-metni.html"))

        // A promotion deep link opens its detail screen. Its view-details link opens the
        // promotion's own web address in WebViewActivity.
        open("https://www.rewards.example/kampanya/101")
        driver.tap("promotionDetail_viewDetailsLink")
        assertTrue(driver.activity is WebViewActivity)
        assertEquals("https://www.rewards.example/kampanya/101", loadedUrl())
    }

    /**
     * Taps the type field, then clicks row index of the picker dialog's list as a user would. The
     * index counts from zero, so 1 is the second type, shown as "Kod sorunu".
     */
    private fun chooseType(index: Int) {
        driver.tap("support_form_typeText")
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        picker.listView.performItemClick(picker.listView.adapter.getView(index, null, picker.listView), index, index.toLong())
        driver.follow()
    }

    @Test
    fun supportSendsTheChosenTypeWithTheSignedInUsersContact() {
        signedIn().tap("navbar_profileButton").tap("profile_support_item")
        assertTrue(driver.activity is SupportActivity)
        // For a signed-in user whose profile has an email, the screen shows no email field and
        // takes the contact details from the profile.
        assertNull(driver.find("support_form_emailText"))
        chooseType(1)
        assertEquals(listOf("Kod sorunu"), shown("support_form_typeText"))
        driver.type("support_form_summaryText", "Kod")
        driver.type("support_form_descriptionText", "Kodum kabul edilmedi")
        driver.tap("support_submitButton")
        assertEquals(listOf(string(R.string.feedback_success_title)), shown("messagePopup_title"))
        val saved = data().getAsJsonArray("feedback").last().asJsonObject
        // Every stored field is compared, so an extra or missing one fails. FeedbackTypeID is "2"
        // for the type at picker index 1.
        assertEquals(mapOf("FeedbackTypeID" to "2", "Summary" to "Kod", "Description" to "Kodum kabul edilmedi", "CDSUUID" to uuid,
            "ContactEmail" to "deniz.kaya@mail.example", "ContactName" to "Deniz Kaya", "ContactPhone" to "5321234567"),
            saved.keySet().associateWith { saved[it].asString })
        driver.tap("messagePopup_primaryButton")
        assertTrue(driver.activity is MainActivity)
    }

    @Test
    fun supportAsksASignedInUserWithNoEmailOnTheProfileForOne() {
        home().tap("navbar_loginButton")
        // Removing the email line from user.json signs in a user with no email. The email field
        // then shows and its text becomes ContactEmail.
        SignInPage.signIn((driver.activity as LoginActivity).webView, userWith("\"email\": \"deniz.kaya@mail.example\",", ""))
        driver.follow().tap("navbar_profileButton").tap("profile_support_item")
        chooseType(1)
        listOf("emailText" to "deniz@mail.example", "summaryText" to "Kod", "descriptionText" to "Kodum kabul edilmedi")
            .forEach { (id, text) -> driver.type("support_form_$id", text) }
        driver.tap("support_submitButton")
        assertEquals(listOf(string(R.string.feedback_success_title)), shown("messagePopup_title"))
        assertEquals("deniz@mail.example", data().getAsJsonArray("feedback").last().asJsonObject["ContactEmail"].asString)
    }

    @Test
    fun supportRefusesAnIncompleteFormAndShowsTheServersRefusal() {
        home().tap("navbar_profileButton").tap("profile_support_item")
        // Counted first so the last check can show that no attempt added a record.
        val sent = data().getAsJsonArray("feedback").size()
        // An untouched form is refused by the screen with the invalid-form popup.
        driver.tap("support_submitButton")
        assertEquals(listOf(string(R.string.invalid_form_title)), shown("messagePopup_title"))
        driver.tap("messagePopup_primaryButton")

        // Every field filled but no type chosen: refused before any request.
        listOf("nameText" to "Ada", "emailText" to "ada@mail.example", "phoneText" to "5329876543",
            "summaryText" to "Fiş", "descriptionText" to "   ").forEach { (id, text) -> driver.type("support_form_$id", text) }
        driver.tap("support_submitButton")
        assertEquals(listOf(string(R.string.invalid_form_title)), shown("messagePopup_title"))
        driver.tap("messagePopup_primaryButton")

        // A blank message passes the screen's check; the server refuses it and the error popup shows.
        chooseType(2)
        driver.tap("support_submitButton")
        assertEquals(listOf(string(R.string.error_title_general)), shown("messagePopup_title"))
        // The count is unchanged and the screen stays open, so the refused request stored nothing.
        assertEquals(sent, data().getAsJsonArray("feedback").size())
        assertTrue(driver.activity is SupportActivity)
    }
}
