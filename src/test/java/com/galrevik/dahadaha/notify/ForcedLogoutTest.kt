/*
 * Sets the stub server's splash answer between starts and checks whether a start keeps the
 * signed-in consumer. A login made while RedirectLogin was false, or under an older CDSVersion, is
 * logged out at the next start. A fresh login is kept, and a version that is not a plain number
 * still lets the start reach MainActivity.
 */
package com.galrevik.dahadaha.notify

import android.webkit.WebView
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.screens.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.api.o
import stubs.host.Host
import stubs.signin.SignInPage

/** checkSplash's redirect data: who is logged out at start (SplashActivity's rules). */
class ForcedLogoutTest : AppTest() {

    /**
     * Edits the server's splash object in place; the servers keep it across this class's tests, so
     * each test sets both values first.
     */
    private fun server(redirectLogin: Boolean, cdsVersion: String) = Host.api!!.rewards.data.o("splash").run {
        addProperty("RedirectLogin", redirectLogin)
        addProperty("CDSVersion", cdsVersion)
    }

    /**
     * Signs in from the screen already shown, unlike signedIn(), which begins with a first start.
     */
    private fun signIn() {
        driver.tap("navbar_loginButton")
        SignInPage.signIn(driver.views().filterIsInstance<WebView>().first())
        driver.follow()
    }

    private fun signedOut() {
        assertTrue(driver.activity is MainActivity)
        assertNull(App.currentApp.currentConsumer)
        assertNotNull(driver.find("navbar_loginButton"))
    }

    @Test
    fun aUserSignedInBeforeTheServerAsksForLoginIsLoggedOutAtStartButNotAfterSigningInAgain() {
        server(false, "1.0")
        signedIn()
        server(true, "1.0")
        driver.start()
        signedOut()

        // A login made while RedirectLogin is already true survives the next start.
        signIn()
        driver.start()
        assertNotNull(App.currentApp.currentConsumer)
    }

    @Test
    fun aLoginUnderAnOlderVersionIsLoggedOutAndAVersionThatIsNoNumberDoesNotStopTheStart() {
        server(true, "2.0")
        signedIn()
        // Raising the version from 2.0 to 2.1 logs out the login made under 2.0.
        server(true, "2.1")
        driver.start()
        signedOut()

        signIn()
        // "2.1.1" is the version that is no number; the start still reaches MainActivity with the
        // consumer kept.
        server(true, "2.1.1")
        driver.start()
        assertTrue(driver.activity is MainActivity)
        assertNotNull(App.currentApp.currentConsumer)
    }
}
