/*
 * Checks the receipt detail screen opened directly by receipt ID: its number, status and note
 * texts, the page images loaded from the server, the wallet button for an approved receipt, and
 * the server's reason for an unknown ID. openDetail navigates through App and then follows to the
 * new screen.
 */
package com.galrevik.dahadaha.receipt

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.screens.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiptDetailTest : ReceiptAppTest() {

    private fun openDetail(receiptID: Int) {
        App.currentApp.navigateToReceiptDetail(receiptID, App.currentApp.packageName)
        driver.follow()
    }

    @Test
    fun aReceiptsDetailShowsItsStateAndItsPagesFromTheServer() {
        signedIn()
        // Two 120x200 pages, white and light grey, so that each page is distinct.
        val pages = listOf(Color.WHITE, Color.LTGRAY).map { Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(it) } }
        assertTrue(uploadFromAnotherPhone(*pages.toTypedArray()))
        openDetail(3)
        assertEquals("F-000003", text("receiptDetail_noText"))
        assertEquals("İnceleniyor", text("receiptDetail_statusText"))
        // The images load asynchronously; the wait ends once both views hold a
        // RoundedBitmapDrawable.
        until("the pages") { (1..2).all { (driver.view("receiptDetail_imageView_$it") as ImageView).drawable is RoundedBitmapDrawable } }
        // Two pages were sent, so no third image view exists, and a receipt under review gets no
        // wallet button.
        assertNull(driver.find("receiptDetail_imageView_3"))
        assertNull(driver.find("receiptDetail_walletButton"))
    }

    @Test
    fun anApprovedReceiptLeadsToTheWalletAndAnUnknownOneShowsTheServersReason() {
        signedIn()
        openDetail(1)
        assertEquals("Onaylandı", text("receiptDetail_statusText"))
        assertEquals("Fişin onaylandı, ödülün cüzdanında.", text("receiptDetail_noteText"))
        driver.tap("receiptDetail_walletButton")
        assertTrue(driver.activity is MainActivity)
        assertTrue(driver.view("actMain_walletButton").isSelected)

        // ID 99 is expected to be unknown to the server.
        openDetail(99)
        until("the server's reason") { shows("Bu fiş bulunamadı.") }
        assertTrue(shows("Fiş bulunamadı"))
    }
}
