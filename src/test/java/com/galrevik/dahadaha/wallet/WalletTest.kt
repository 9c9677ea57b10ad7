package com.galrevik.dahadaha.wallet

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.popups.PopupQR
import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.PrizesActivity
import com.galrevik.dahadaha.screens.PromoCodeCapActivity
import com.galrevik.dahadaha.screens.PromoRedeemActivity
import com.galrevik.dahadaha.screens.WinActivity
import com.galrevik.dahadaha.screens.WinCodeActivity
import com.galrevik.dahadaha.screens.WinQrActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.host.Host
import stubs.signin.SignInPage

class WalletTest : AppTest() {

    private val gifts = listOf(
        listOf("Topladığın puanları ödüllere çevir.", "120 Puan", "Get your reward"),
        listOf("İki kapak kodu topla, içecek kazan", "Kod Ekle"),
        listOf("Anlaşmalı kafelerde bir filtre kahve.", "30.06.2027", "Get your reward"),
        listOf("Anlaşmalı büfelerde bir içecek.", "30.06.2027", "Get your reward"),
        listOf("Hattına 1 GB internet.", "30.06.2027", "Get your reward"),
        listOf("Hattına 1 GB internet.", "You have used it"),
        listOf("Hattına 1 GB internet.", "30.06.2027", "Get your reward"),
        listOf("Büyük çekilişe katılım hakkı.", "30.06.2027", "Drawing details"))

    /** Job 16 and the tab split: active collections, claimed and used vouchers are gifts; expired ones are misses. */
    @Test
    fun theWalletTabShowsTheGiftsAndTheMissesInTheirTwoTabs() {
        signedIn().tap("actMain_walletButton")
        assertEquals(gifts, driver.rows(0))
        assertEquals(listOf(listOf("Bir sinema bileti.", "Expired on 30.06.2026")), driver.rows(1))

        // Turned, the screen is made again: the new wallet shows them too.
        driver.activity.recreate()
        driver.follow().tap("actMain_walletButton")
        assertEquals(gifts, driver.rows(0))
    }

    /** Empty-state texts, and the wallet's own popup when the server does not answer with both tabs empty. */
    @Test
    fun aNewConsumerWhoseWalletCannotLoadIsOfferedToTryAgainThenSeesBothEmptyStates() {
        home().tap("navbar_loginButton")
        val user = userWith("5f0c1b2a-7d3e-4c8f-9a61-2b4d6e8f0a13", "0d1e2f3a-4b5c-4d6e-8f7a-9b0c1d2e3f4a")
        synchronized(Host.api!!) { // the server takes the wallet's calls but answers none: they time out
            SignInPage.signIn(driver.views().filterIsInstance<WebView>().first(), user)
            val until = System.currentTimeMillis() + 90_000
            while (walletPopup() == null && System.currentTimeMillis() < until) driver.follow()
        }
        val popup = walletPopup() ?: error("no popup of the wallet's own: ${driver.texts()}")
        assertEquals(listOf("No connection", "Please check your internet connection and try again.", "OK"),
            listOf(R.id.messagePopup_title, R.id.messagePopup_message, R.id.messagePopup_primaryButton).map { popup.findViewById<TextView>(it).text.toString() })

        popup.findViewById<View>(R.id.messagePopup_primaryButton).performClick()
        driver.follow().tap("actMain_walletButton")
        val shown = driver.texts().map { it.second }
        assertTrue(shown.toString(), shown.containsAll(listOf("No gifts yet", "Join a promotion and your gifts will show here.",
            "Nothing missed", "Expired and used gifts will show here.")))
    }

    /** The wallet's network popup: the one offering Cancel beside OK (ApiCallback's own offers OK alone). */
    private fun walletPopup() = driver.dialogs().mapNotNull { it.view }
        .firstOrNull { it.findViewById<View>(R.id.messagePopup_secondaryButton)?.isShown == true }

    /** The signed-in consumer's record on the server, to change what it answers. */
    private fun consumer() = Host.api!!.rewards.data.getAsJsonArray("consumers").map { it.asJsonObject }
        .first { it.get("CDSUUID").asString == App.currentApp.currentConsumer!!.cdsuuid }

    /** Job 16 when a call goes wrong: what the others bring shows, a refused call is tried again, a late answer still tells. */
    @Test
    fun theWalletShowsWhatItGetsWhenOneOfItsCallsFails() {
        signedIn().tap("actMain_walletButton")
        val khv = consumer().getAsJsonArray("vouchers").map { it.asJsonObject }.first { it.get("voucher").asString == "KHV-100001" }
        // An unreadable voucher list: the collections show and the loader goes.
        khv.addProperty("MapAvailable", "-")
        App.currentApp.setContentNeedRefresh()
        driver.tap("actMain_walletButton")
        assertNull(driver.find("wallet_progressBar"))
        assertEquals(gifts.take(2), driver.rows(0))
        khv.remove("MapAvailable")

        // Refused collections: Try again brings them.
        val caps = consumer().remove("caps")
        consumer().addProperty("caps", "-")
        App.currentApp.setContentNeedRefresh()
        driver.tap("actMain_walletButton")
        consumer().add("caps", caps)
        driver.tap("messagePopup_primaryButton")
        assertEquals(gifts, driver.rows(0))

        // A claim answered (used meanwhile) after the screen was turned: the new screen tells it.
        val told = beforeTheAnswer {
            driver.row(0) { it.voucher == "KHV-100001" }.findViewById<View>(R.id.walletItem_actionText).performClick()
            khv.addProperty("voucherStatus", "redeemed")
            driver.activity.recreate()
        }
        assertEquals("You can use this only once a day.", told.text("messagePopup_message"))
        khv.addProperty("voucherStatus", "claimed")
    }

    /** Job 17, opening: a cap collection goes on collecting, points to the prizes, each voucher to its win screen. */
    @Test
    fun aWalletItemOpensWhatItIs() {
        signedIn().tap("actMain_walletButton")
        driver.touch(driver.row(0) { it.currencyType == 1 })
        assertTrue(driver.activity is PromoCodeCapActivity)
        assertEquals(103, driver.activity.intent.getIntExtra("promotionID", 0))

        driver.leave().touch(driver.row(0) { it.currencyType == 2 })
        assertTrue(driver.activity is PrizesActivity)

        val opens = listOf("ICE-100001" to WinQrActivity::class.java, "KHV-100001" to WinCodeActivity::class.java,
            "CKL-100001" to WinCodeActivity::class.java, "NET-100001" to WinActivity::class.java)
        for ((code, screen) in opens) {
            driver.leave().touch(driver.row(0) { it.voucher == code })
            assertEquals(screen, driver.activity.javaClass)
            assertEquals(code, driver.voucher())
        }

        // A used voucher opens nothing.
        driver.leave().touch(driver.row(0) { it.voucher == "NET-100002" })
        assertTrue(driver.activity is MainActivity)
    }

    /** Job 17, claiming: the label runs voucherPrecheck, then leads to what claims the item. */
    @Test
    fun anItemsLabelClaimsIt() {
        signedIn().tap("actMain_walletButton")
        driver.tapLabel(driver.row(0) { it.currencyType == 2 })
        assertTrue(driver.activity is PrizesActivity)
        assertEquals("120", driver.text("prizes_pointTotal"))

        driver.leave().tapLabel(driver.row(0) { it.currencyType == 1 })
        assertTrue(driver.activity is PromoCodeCapActivity)

        driver.leave().tapLabel(driver.row(0) { it.voucher == "ICE-100001" })
        assertEquals("ICE-100001", (driver.dialogs().single() as PopupQR).qrCode)
        driver.dialogs().single().dismiss()

        driver.follow().tapLabel(driver.row(0) { it.voucher == "KHV-100001" })
        assertTrue(driver.activity is WinCodeActivity)
        assertEquals("KHV-100001", driver.voucher())

        driver.leave().tapLabel(driver.row(0) { it.voucher == "NET-100001" })
        assertTrue(driver.activity is PromoRedeemActivity)
        assertEquals("NET-100001", driver.voucher())
    }
}
