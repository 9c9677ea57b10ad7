package com.galrevik.dahadaha.notify

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.screens.OutletsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Outlets of a promotion, opened from a won QR voucher; Google Play services (map, location) are not here. */
class OutletsTest : AppTest() {

    /** From the wallet, the drink voucher of promotion 103 (it has outlets), then its outlets. */
    private fun outlets(): OutletsActivity {
        signedIn().tap("actMain_walletButton")
        val list = driver.views().filterIsInstance<RecyclerView>().first { driver.idOf(it) == "walletList_recycler" }
        fun voucher() = driver.views().filterIsInstance<TextView>().firstOrNull { it.text == "Anlaşmalı büfelerde bir içecek." }
        var at = 0
        while (voucher() == null) { list.scrollToPosition(++at); driver.follow() }
        var row: View = voucher()!!
        while (row.parent !== list) row = row.parent as View
        val now = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { row.dispatchTouchEvent(MotionEvent.obtain(now, now, it, 1f, 1f, 0)) }
        return driver.follow().tap("winQr_outlets").activity as OutletsActivity
    }

    private fun pick(id: String, item: String): List<Any> {
        driver.tap(id)
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val items = (0 until choices.adapter.count).map { choices.adapter.getItem(it) }
        shadowOf(choices).performItemClick(items.indexOf(item))
        driver.follow()
        return items
    }

    private fun listed() = driver.texts().filter { it.first == "outletItem_nameText" }.map { it.second }

    @Test
    fun theOutletsOfAChosenCityAndCountyShowInTheListWithDirections() {
        val screen = outlets()
        assertNull("the map never gets ready without Google Play services", screen.map)
        assertEquals(listOf("İstanbul", "İzmir"), pick("outlets_cityText", "İstanbul"))
        assertEquals(listOf("Kadıköy", "Şişli"), pick("outlets_countyText", "Kadıköy"))
        assertEquals(listOf("Moda Kahve", "Çarşı Büfe"), listed())

        driver.views().first { driver.idOf(it) == "outletItem_direction" }.performClick()
        val directions = shadowOf(driver.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, directions.action)
        assertEquals("http://maps.google.com/maps?daddr=40.9869,29.0265", directions.dataString)
    }

    @Test
    fun nearALocationTheListHoldsTheOutletsWithinTheRadiusTheAppAsksForNearestFirst() {
        val screen = outlets()
        // What LocationSuccessCallback asks with the last location (radius 3 km).
        OutletsActivity.getOutlets(screen, null, null, 40.993, 29.03, 3)
        driver.follow()
        assertEquals(listOf("Çarşı Büfe", "Moda Kahve"), listed())
        OutletsActivity.getOutlets(screen, null, null, 41.035, 29.005, 3)
        driver.follow()
        assertEquals(listOf("Nişantaşı Market"), listed())
        OutletsActivity.getOutlets(screen, null, null, 41.035, 29.005, 1)
        driver.follow()
        assertEquals(emptyList<String>(), listed())
    }
}
