/*
 * Checks the outlets screen of a promotion, reached from a won voucher in the wallet, against the
 * stubbed map and the simulated GPS location. `outlets` walks the UI to the screen, `pick` answers
 * the city and county pickers, and `listed`, `pins` and `directions` read back the list, the
 * markers and the started navigation intent. The first test chooses a city and county without the
 * location permission. The second grants the permission and places the device, so the list is
 * filtered and sorted by distance instead. The map stub is read through `MapRenderer.of` on the
 * activity's `map`, which must be set by the time each check runs.
 */
package com.galrevik.dahadaha.notify

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.OutletResponseData
import com.galrevik.dahadaha.screens.OutletsActivity
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.host.MapRenderer

/** Outlets of a promotion, opened from a won QR voucher, on the map and location of stubs/host/Map.kt. */
class OutletsTest : AppTest() {

    /** From the wallet, the drink voucher of promotion 103 (it has outlets), then its outlets. */
    private fun outlets(): OutletsActivity {
        // The wallet's list is a recycler, so the voucher's row may not be laid out yet and has to
        // be scrolled into view first.
        signedIn().tap("actMain_walletButton")
        val list = driver.views().filterIsInstance<RecyclerView>().first { driver.idOf(it) == "walletList_recycler" }
        fun voucher() = driver.views().filterIsInstance<TextView>().firstOrNull { it.text == "Anlaşmalı büfelerde bir içecek." }
        var at = 0
        // Scrolls one position further each pass and lets the UI settle, until a row with the
        // voucher's text is bound.
        while (voucher() == null) { list.scrollToPosition(++at); driver.follow() }
        var row: View = voucher()!!
        // Climbs from the text view to the row that is a direct child of the recycler, so the
        // touch reaches the row itself rather than an inner view.
        while (row.parent !== list) row = row.parent as View
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same instant and point make a tap the row's touch handling
        // treats as a click.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { row.dispatchTouchEvent(MotionEvent.obtain(now, now, it, 1f, 1f, 0)) }
        // `follow` lets the voucher screen the tap started come up before its outlets button is
        // tapped.
        return driver.follow().tap("winQr_outlets").activity as OutletsActivity
    }

    /**
     * Returns every choice the dialog offered, in order, so callers can assert the options as well
     * as make the pick; `item` must be among them.
     */
    private fun pick(id: String, item: String): List<Any> {
        driver.tap(id)
        // The picker is the most recent dialog Robolectric saw, so this must run right after the
        // tap that opened it.
        val choices = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val items = (0 until choices.adapter.count).map { choices.adapter.getItem(it) }
        shadowOf(choices).performItemClick(items.indexOf(item))
        driver.follow()
        return items
    }

    /**
     * The outlet names as the list shows them, top to bottom.
     */
    private fun listed() = driver.texts().filter { it.first == "outletItem_nameText" }.map { it.second }

    /** The map's pins, each with its outlet as tag and at its outlet's coordinates. */
    private fun pins(screen: OutletsActivity): List<OutletResponseData> = MapRenderer.of(screen.map!!).markers.map { pin ->
        (pin.tag as OutletResponseData).also { assertEquals(LatLng(it.latitude!!, it.longitude!!), pin.position) }
    }

    /** The device's location, as its GPS reports it. */
    private fun locate(latitude: Double, longitude: Double) =
        shadowOf(driver.app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() })

    /**
     * Robolectric hands each started activity out once, so a second call sees only a later start;
     * the maps link carries the outlet's coordinates in `daddr`.
     */
    private fun directions(): String {
        val intent = shadowOf(driver.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun theOutletsOfAChosenCityAndCountyShowInTheListAndOnTheMapWithDirections() {
        val screen = outlets()
        // Without the location permission the app asks for it, and the map doesn't show the user.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        assertFalse(MapRenderer.of(screen.map!!).showsMyLocation)
        // Picking a city fills the county picker with that city's counties, which the next pick
        // checks.
        assertEquals(listOf("İstanbul", "İzmir"), pick("outlets_cityText", "İstanbul"))
        assertEquals(listOf("Kadıköy", "Şişli"), pick("outlets_countyText", "Kadıköy"))
        assertEquals(listOf("Moda Kahve", "Çarşı Büfe"), listed())
        // Pins come in the same order as the screen's outlets, one per outlet with coordinates.
        assertEquals(screen.outlets, pins(screen))

        driver.views().first { driver.idOf(it) == "outletItem_direction" }.performClick()
        // The first row's direction button gives Moda Kahve's coordinates.
        assertEquals("http://maps.google.com/maps?daddr=40.9869,29.0265", directions())

        // An outlet without coordinates is listed, with no pin and no directions.
        pick("outlets_cityText", "İzmir")
        assertEquals(listOf("Konak", "Karşıyaka"), pick("outlets_countyText", "Karşıyaka"))
        assertEquals(listOf("Karşıyaka Büfe"), listed())
        assertTrue(pins(screen).isEmpty())
        driver.views().first { driver.idOf(it) == "outletItem_direction" }.performClick()
        // No activity was started, so the queue holds nothing.
        assertNull(shadowOf(driver.app).nextStartedActivity)
    }

    @Test
    fun nearTheUserTheListAndTheMapShowTheOutletsWithinReachNearestFirstAndAPinsInfoWindowLeadsToDirections() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The location is set before the screen opens, so the first query already uses it.
        locate(40.993, 29.03)
        val screen = outlets()
        val map = MapRenderer.of(screen.map!!)
        assertTrue(map.showsMyLocation)
        // Nearest first: from (40.993, 29.03), Çarşı Büfe at (40.9903, 29.0271) is about 0.0027
        // and 0.0029 degrees away, while Moda Kahve at (40.9869, 29.0265) is 0.0061 and 0.0035
        // degrees away.
        assertEquals(listOf("Çarşı Büfe", "Moda Kahve"), listed())
        assertEquals(screen.outlets, pins(screen))

        // The first marker is the nearest outlet, matching the list's first row; tapping its info
        // window both returns the window view and starts directions.
        val window = map.tapInfoWindow(map.markers.first())!!
        assertEquals("Çarşı Büfe", window.findViewById<TextView>(R.id.mapOutlet_nameText).text)
        assertEquals("http://maps.google.com/maps?daddr=40.9903,29.0271", directions())

        // Elsewhere, the navbar's locate button asks again: the pins of before go.
        locate(41.035, 29.005)
        driver.tap("navbar_locateButton")
        assertEquals(listOf("Nişantaşı Market"), listed())
        // The pins still match the outlets exactly, so the earlier pins were replaced, not added
        // to.
        assertEquals(screen.outlets, pins(screen))
    }
}
