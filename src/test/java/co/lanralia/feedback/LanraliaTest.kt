/*
 * Drives the Lanralia feedback component under Robolectric against the stub LanraliaServer,
 * covering booting with an app id and access key, tracking events, showing a survey and the widget
 * screen's JavaScript bridge. Each test boots through boot(), which calls settle() to wait until
 * the component's network calls and the main looper are idle. After each test, @After destroys the
 * component so the next test boots afresh. settle() polls a dispatcher read by reflection from
 * InjectorService's static okHttpClient builder, so that builder must be the one the component's
 * requests go through.
 */
package co.lanralia.feedback

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import co.lanralia.feedback.activities.LanraliaActivity
import co.lanralia.feedback.activities.WebAppInterface
import co.lanralia.feedback.api.InjectorService
import co.lanralia.feedback.model.LanraliaCustomer
import co.lanralia.feedback.model.MobileSdk
import co.lanralia.feedback.model.Trigger
import com.google.gson.Gson
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.host.Host
import stubs.lanralia.LanraliaServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanraliaTest {

    // InjectorService builds its client once, so all tests share one server.
    companion object {
        /**
         * Starts the stub hosts once for the class, before any test boots the component against
         * them.
         */
        @JvmStatic @BeforeClass fun startServer() = Host.start()
    }

    private val app: Application = RuntimeEnvironment.getApplication()

    // The component's calls run on OkHttp's threads; this waits until all are done.
    private val calls = (InjectorService::class.java.getDeclaredField("okHttpClient")
        .apply { isAccessible = true }.get(null) as OkHttpClient.Builder).build().dispatcher

    /**
     * Waits for running calls, then idles the main looper, and repeats until no call is running
     * after an idle. A callback posted to the main thread can start a further request. It polls
     * every 10 ms with no time limit.
     */
    private fun settle() {
        do {
            while (calls.runningCallsCount() > 0) Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        } while (calls.runningCallsCount() > 0)
    }

    /**
     * The default key is the one the stub server accepts; aWrongAccessKeyBootsNoSdk passes another
     * to get the refusal.
     */
    private fun boot(accessKey: String = "local-access-key") {
        Lanralia.boot(app, "dahadaha-android", accessKey, LanraliaServer.apiUrl, LanraliaServer.feedbackUrl, LanraliaServer.eventUrl)
        settle()
    }

    @After
    fun forget() = Lanralia.destroy()

    @Test
    fun anEventWithAFlowOpensTheWidgetAndOneWithoutOpensNothing() {
        boot()
        assertEquals("dahadaha-android", MobileSdk.getInstance()?.appId)

        // The stub has no flow for this event, so nothing starts and nextStartedActivity is null.
        Lanralia.track("no_flow_event", hashMapOf("promotion_id" to "7"), context = app)
        settle()
        assertNull(shadowOf(app).nextStartedActivity)

        // This event has a flow, so the widget activity starts, the flow id is kept in Trigger,
        // and the intent carries a non-empty base64 payload.
        Lanralia.track("promo_win", hashMapOf("promotion_id" to "7", "promotion_name" to "Cap"), context = app)
        settle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LanraliaActivity::class.java.name, started.component?.className)
        assertEquals("win-feedback", Trigger.getInstance()?.flowId)
        assertTrue(started.getStringExtra("base64String")!!.isNotEmpty())
    }

    @Test
    fun aSurveyAlreadyAnsweredOpensNoWidgetWithoutTheStoredSdk() {
        boot()
        // With the stored SDK detail deleted, show() still decides per customer from the server's
        // recorded answers: a customer already recorded for home-feedback gets no widget and a new
        // one gets it.
        MobileSdk.deleteSdkDetail()
        LanraliaServer.answers.add(mapOf("flow_id" to "home-feedback", "customer_id" to "answered-1"))

        Lanralia.show(lanraliaCustomer = LanraliaCustomer(externalId = "answered-1"), context = app)
        settle()
        assertNull(shadowOf(app).nextStartedActivity)
        Lanralia.show(lanraliaCustomer = LanraliaCustomer(externalId = "new-1"), context = app)
        settle()
        assertEquals(LanraliaActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun noConnectionSendsNothing() {
        boot()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the component sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        Lanralia.track("promo_win", context = app)
        // This is checked right after track and before settle(), so any request it had enqueued
        // would still be counted as queued or running.
        assertEquals(0, calls.runningCallsCount() + calls.queuedCallsCount())
        settle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aWrongAccessKeyBootsNoSdk() {
        boot("wrong-key")
        // A rejected key leaves MobileSdk with no instance at all.
        assertNull(MobileSdk.getInstance())
    }

    @Test
    fun theWidgetScreenClosesWhenTheWidgetSaysClosed() {
        boot()
        val intent = Intent(app, LanraliaActivity::class.java).putExtra("lang", "tr").putExtra("base64String", "e30=")
        val activity = Robolectric.buildActivity(LanraliaActivity::class.java, intent).setup().get()
        // The WebView is taken as the first child of the content view's root, so this depends on
        // the activity's layout order.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val webView = shadowOf(root.getChildAt(0) as WebView)
        // The page URL carries the language first, then the payload as query parameters.
        assertTrue(webView.lastLoadedUrl.startsWith(LanraliaServer.feedbackUrl + "?lang=tr&payload="))

        // the page sends the event as a quoted JSON string
        val bridge = webView.getJavascriptInterface("Android") as WebAppInterface
        // The inner toJson builds the event object and the outer one turns that text into a JSON
        // string literal. A close event must finish the activity.
        bridge.receiveMessage(Gson().toJson(Gson().toJson(mapOf("type" to "PSN_WEB_WIDGET_CLOSED"))))
        assertTrue(activity.isFinishing)
    }
}
