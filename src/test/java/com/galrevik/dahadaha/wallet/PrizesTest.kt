package com.galrevik.dahadaha.wallet

import android.view.View
import android.widget.TextView
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.models.PrizeRequest
import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.PrizesActivity
import com.galrevik.dahadaha.screens.PrizesCallback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import stubs.host.ReviewCard

class PrizesTest : AppTest() {

    private fun prizes() = signedIn().tap("actMain_walletButton").touch(driver.row(0) { it.currencyType == 2 })

    private fun choose(description: String) {
        (driver.views().filterIsInstance<TextView>().first { it.text == description }.parent as View).performClick()
        driver.follow()
    }

    /** Job 18: the points buy a prize, which lands in the wallet shown at home; the review card the buy flagged opens once. */
    @Test
    fun aPrizeBoughtWithPointsLandsInTheWallet() {
        prizes()
        assertEquals("120", driver.text("prizes_pointTotal"))
        choose("Puanlarınla bir kupa.")
        assertEquals("DahaDaha kupa", driver.text("prizePopup_title"))

        driver.tap("prizePopup_primaryButton")
        // A first buy flags the review (InAppRating): the wallet it lands on opens the review card.
        assertTrue(driver.activity is ReviewCard)
        driver.tap("closeButton")
        assertTrue(driver.activity is MainActivity)
        assertTrue(driver.view("wallet_viewPager").isShown)
        val gifts = driver.rows(0)
        assertEquals(listOf("Topladığın puanları ödüllere çevir.", "20 Puan", "Get your reward"), gifts.first())
        assertTrue(gifts.toString(), gifts.any { it.first() == "Puanlarınla bir kupa." && it.last() == "Get your reward" })
        // The flag is spent: the wallet shown again opens no card.
        driver.tap("actMain_promotionsButton").tap("actMain_walletButton")
        assertTrue(driver.activity is MainActivity)
    }

    /** A refused buy (too few points) shows its popup, and going back leaves the points as they were. */
    @Test
    fun aBuyWithTooFewPointsIsRefusedWithItsPopup() {
        prizes()
        val points = driver.text("prizes_pointTotal")
        choose("Puanlarınla bir konser bileti.")
        driver.tap("prizePopup_primaryButton")
        assertTrue(driver.text("messagePopup_message"), driver.text("messagePopup_message").endsWith("Puan daha toplaman gerekiyor."))
        assertEquals("Collect more points", driver.text("messagePopup_primaryButton"))

        driver.tap("messagePopup_secondaryButton")
        assertTrue(driver.activity is MainActivity)
        driver.touch(driver.row(0) { it.currencyType == 2 })
        assertTrue(driver.activity is PrizesActivity)
        assertEquals(points, driver.text("prizes_pointTotal"))
    }

    /** A prize list refused with 403 (the replacement server refuses it never) shows the server's popup with its way home. */
    @Test
    fun aPrizeListRefusedWith403ShowsTheServersPopup() {
        prizes()
        val refusal = """[{"error":"Bu işlem için giriş yapmalısın.","errorCode":"403","Header":"Giriş yapmalısın"}]"""
        PrizesCallback(driver.activity as PrizesActivity).onResponse(ApiClient.shared.getPrizes(PrizeRequest()),
            Response.error(403, refusal.toResponseBody("application/json".toMediaType())))
        driver.follow()
        assertEquals(listOf("Giriş yapmalısın", "Go back home"), listOf(driver.text("messagePopup_title"), driver.text("messagePopup_secondaryButton")))
    }
}
