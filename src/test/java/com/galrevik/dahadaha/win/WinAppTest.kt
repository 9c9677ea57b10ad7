package com.galrevik.dahadaha.win

import android.content.Intent
import android.view.View
import android.widget.TextView
import co.lanralia.feedback.activities.LanraliaActivity
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.views.PromotionPager
import org.robolectric.Shadows.shadowOf

/** The app from its start, with what the promotion and win screens' tests share. */
abstract class WinAppTest : AppTest() {

    val consumer = "5f0c1b2a-7d3e-4c8f-9a61-2b4d6e8f0a13"

    /** Pages the home tab's pager to the promotion with this title and taps its card. */
    fun openPromotion(title: String): WinAppTest {
        fun card() = driver.views().firstOrNull { driver.idOf(it) == "promotion_titleText" && (it as TextView).text.toString() == title }
        val pager = driver.views().filterIsInstance<PromotionPager>().first()
        for (page in 0 until pager.adapter!!.count) {
            if (card() != null) break
            pager.setCurrentItem(page, false); driver.follow()
        }
        var v: View = card() ?: error("no promotion $title on the home tab")
        while (driver.idOf(v) != "promotion_mainLayout") v = v.parent as View
        v.performClick(); driver.follow()
        viewed = closeWidgets()
        return this
    }

    /** The feedback widgets that the last opened promotion's view opened. */
    var viewed: List<Intent> = emptyList()

    /** Closes the feedback widgets (LanraliaActivity) that opened on top, as the user would; their intents. */
    fun closeWidgets(): List<Intent> {
        val closed = mutableListOf<Intent>()
        while (driver.activity is LanraliaActivity) {
            closed += driver.activity.intent
            driver.activity.onBackPressed(); driver.follow()
        }
        return closed
    }

    /** Taps the view and returns the intent the app started, without opening it. */
    fun started(id: String): Intent? {
        driver.view(id).performClick()
        return shadowOf(driver.app).nextStartedActivity
    }

    fun shown(id: String) = driver.texts().filter { it.first == id }.map { it.second }

    fun vouchers(): List<VoucherData> = ApiClient.shared.getVoucherCodes(consumer).execute().body()!!
}
