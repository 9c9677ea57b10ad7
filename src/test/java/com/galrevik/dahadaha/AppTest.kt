package com.galrevik.dahadaha

import android.os.Looper
import android.webkit.WebView
import com.google.gson.JsonObject
import java.io.File
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.Driver
import stubs.host.Host
import stubs.signin.SignInPage

/**
 * Tests that run the app from its start, as the host does, against the replacement servers. Each
 * test class begins from the servers' data; within a class the servers keep what tests change.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        @BeforeClass @JvmStatic fun servers() = Host.start()
    }

    private val driverRun = lazy { Driver() }
    val driver by driverRun

    @After
    fun stopDriver() {
        if (driverRun.isInitialized()) driver.stop()
    }

    /** The replacement server's own record of a promotion, to change its settings. */
    fun serverPromotion(id: Int): JsonObject =
        Host.api!!.rewards.data.getAsJsonArray("promotions").map { it.asJsonObject }.first { it.get("PromotionID").asInt == id }

    /** The user's steps while the server holds its answer (it serves one request at a time), then what the app does. */
    fun beforeTheAnswer(steps: () -> Unit): Driver {
        synchronized(Host.api!!) { steps(); shadowOf(Looper.getMainLooper()).idle() }
        return driver.follow()
    }

    /** The sign-in page's user (stubs/signin/user.json) with one text replaced, for SignInPage.signIn. */
    fun userWith(text: String, replacement: String): File = File.createTempFile("user", ".json").apply {
        writeText(File("stubs/signin/user.json").readText().replace(text, replacement))
        deleteOnExit()
    }

    /** A first start, to the home tab. */
    fun home(): Driver = driver.start().tap("onboarding_skipButton")

    /** A first start, then signing in from the navbar through the sign-in page. */
    fun signedIn(): Driver {
        home().tap("navbar_loginButton")
        SignInPage.signIn(driver.views().filterIsInstance<WebView>().first())
        return driver.follow()
    }
}
