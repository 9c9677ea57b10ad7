/*
 * Checks that opening promotion 107 sends one promo-feedback widget, and that its win screen opens
 * only win-feedback widgets, each carrying that promotion's id.
 */
package com.galrevik.dahadaha.win

import android.content.Intent
import android.util.Base64
import com.galrevik.dahadaha.screens.WinActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 25 at the app's level: a promotion's view_promo and a win screen's promo_win events open the feedback widgets. */
class PromoWinFeedbackTest : WinAppTest() {

    private fun flows(widgets: List<Intent>) = widgets.map {
        // Each widget intent carries its request as Base64 JSON in base64String, which is decoded
        // to its flow_id and its payload's promotion_id.
        val sent = JsonParser.parseString(String(Base64.decode(it.getStringExtra("base64String"), Base64.DEFAULT))).asJsonObject
        sent.get("flow_id").asString to sent.getAsJsonObject("payload").get("promotion_id").asString
    }

    @Test
    fun aPromotionsViewAndItsWinScreenOpenTheirFeedbackWidgetsWithThePromotion() {
        signedIn()
        openPromotion("Her gün 1 GB internet")
        assertEquals(listOf("promo-feedback" to "107"), flows(viewed))
        driver.tap("promotionDetail_joinButton")
        val widgets = flows(closeWidgets())
        assertTrue(driver.activity is WinActivity)
        assertTrue(widgets.toString(), widgets.isNotEmpty())
        widgets.forEach { assertEquals("win-feedback" to "107", it) }
    }
}
