package com.galrevik.dahadaha.win

import android.util.Base64
import com.galrevik.dahadaha.screens.WinActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 10 at the app's level: a win screen's promo_win event opens the feedback widget. */
class PromoWinFeedbackTest : WinAppTest() {

    @Test
    fun aWinScreenOpensTheWinFeedbackWidgetWithThePromotion() {
        signedIn()
        openPromotion("Her gün 1 GB internet")
        driver.tap("promotionDetail_joinButton")
        val widgets = closeWidgets().map {
            JsonParser.parseString(String(Base64.decode(it.getStringExtra("base64String"), Base64.DEFAULT))).asJsonObject
        }
        assertTrue(driver.activity is WinActivity)
        assertTrue(widgets.toString(), widgets.isNotEmpty())
        widgets.forEach {
            assertEquals("win-feedback", it.get("flow_id").asString)
            assertEquals("107", it.getAsJsonObject("payload").get("promotion_id").asString)
        }
    }
}
