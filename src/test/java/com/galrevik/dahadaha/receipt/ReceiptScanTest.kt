/*
 * Walks the receipt scan flow end to end: the promotion's pre screens and camera permission,
 * capturing, cropping and retaking pages, uploading, and then reading the stored receipt from the
 * stub server over plain HTTP. Further tests cover a refused camera permission that leads to the
 * app's system settings page, and the limit of four pages on one receipt. Captured pages are taken
 * from ReceiptCaptureActivity.capturedImages and compared pixel by pixel with what the server
 * returns.
 */
package com.galrevik.dahadaha.receipt

import android.Manifest
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.screens.NotificationsActivity
import com.galrevik.dahadaha.screens.ReceiptCaptureActivity
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.host.Camera
import stubs.host.Host

class ReceiptScanTest : ReceiptAppTest() {

    @Test
    fun aTwoPageReceiptIsScannedFromItsPromotionUploadedAndTheNotificationsFollow() {
        joinReceiptPromotion()
        assertEquals(driver.app.getString(R.string.receipt_pre_step_1), text("receiptPre_textView"))
        // Three taps go through the remaining steps, after which the button carries the final
        // label.
        repeat(3) { driver.tap("receiptPre_nextButton") }
        assertEquals(driver.app.getString(R.string.receipt_pre_final_btn), text("receiptPre_nextButton"))
        driver.tap("receiptPre_nextButton")
        // The fourth tap asks for the camera permission, which is granted here.
        answerCameraPermission(granted = true)

        // One page, then the system back from its post screen: a retake will replace it.
        shoot()
        driver.tap("receiptCrop_nextButton")
        // Going back from the post screen returns to capture with no pages kept, so the next shot
        // starts the receipt over.
        driver.activity.onBackPressed()
        assertTrue(driver.follow().find("captureButton") != null)
        assertTrue((driver.activity as ReceiptCaptureActivity).capturedImages.isEmpty())

        pages(1)
        shoot()
        // After the first page, tapping capture again starts page two: the button shows the next
        // page number and the preview shows one page taken.
        driver.tap("receiptCrop_nextButton").tap("captureButton")
        assertEquals("2", text("captureButton"))
        assertEquals("1", text("preview_textView"))
        shoot()
        driver.tap("receiptCrop_nextButton")
        // Copied with toList before the end button, so the expected pages cannot change under the
        // later checks.
        val shot = (driver.activity as ReceiptCaptureActivity).capturedImages.toList()
        driver.tap("receiptCapture_endButton")
        assertTrue(driver.find("receiptPost_captureView_2") != null)
        driver.tap("receiptPost_loadButton").tap("messagePopup_primaryButton")
        until("the upload's answer") { shows("Fişin bize ulaştı") }
        driver.tap("messagePopup_primaryButton")

        assertTrue(driver.activity is NotificationsActivity)
        assertTrue(shows("Fişin bize ulaştı, inceleniyor."))
        // The server keeps the receipt for the promotion, with the two pages as they were sent.
        val http = OkHttpClient()
        // The query names receipt 3 and the signed-in consumer's cdsuuid.
        val body = """{"ReceiptID":3,"CDSUUID":"${App.currentApp.currentConsumer!!.cdsuuid}"}""".toRequestBody("application/json".toMediaType())
        // The answer is a JSON array whose first element is the receipt; use closes the response.
        val receipt = http.newCall(Request.Builder().url(Host.api!!.baseUrl + "api/ReceiptDetails").post(body).build()).execute()
            .use { JsonParser.parseString(it.body!!.string()).asJsonArray[0].asJsonObject }
        assertEquals(106, receipt["PromotionID"].asInt)
        val images = receipt["Images"].asJsonArray.map { it.asJsonObject["ImgUrl"].asString }
        assertEquals(2, images.size)
        // Each image URL is downloaded and decoded, and it must equal, pixel for pixel, the page
        // captured in the same position.
        images.forEachIndexed { i, url ->
            val bytes = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
            assertTrue("page ${i + 1}", BitmapFactory.decodeByteArray(bytes, 0, bytes.size).sameAs(shot[i]))
        }
    }

    @Test
    fun aRefusedCameraPermissionOffersTheAppsSettings() {
        home()
        // Opens the pre screen directly, without joining a promotion first.
        App.currentApp.navigateToReceiptPreScreen(App.currentApp.packageName)
        driver.follow()
        repeat(4) { driver.tap("receiptPre_nextButton") }
        // After the refusal, the pre screen's title and button switch to their permission texts.
        answerCameraPermission(granted = false)
        assertEquals(driver.app.getString(R.string.receipt_pre_permission_title), text("receiptPre_title"))
        assertEquals(driver.app.getString(R.string.receipt_pre_permission_btn), text("receiptPre_nextButton"))

        // Asked again after a refusal, the system leaves it to the app to explain.
        shadowOf(driver.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        driver.tap("receiptPre_nextButton")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(driver.app.getString(R.string.permission_camera), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click queued before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(driver.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app's own package.
        assertEquals("package:" + driver.app.packageName, settings.dataString)

        // Allowed in the settings, the same button goes on to the camera.
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA)
        // With the permission now granted, the same button opens the capture screen.
        driver.tap("receiptPre_nextButton")
        assertTrue(driver.activity is ReceiptCaptureActivity)
    }

    @Test
    fun aReceiptHasAtMostFourPages() {
        home()
        openCapture()
        pages(1)
        // For every page after the first, the capture button is tapped to start it, and its label
        // shows that page number.
        for (page in 1..4) {
            if (page > 1) {
                driver.tap("captureButton")
                assertEquals("$page", text("captureButton"))
            }
            shoot()
            driver.tap("receiptCrop_nextButton")
        }
        // A fifth tap; the sleep and follow give any capture time to run, and the checks after it
        // show that no still was taken and no crop screen opened.
        driver.tap("captureButton")
        Thread.sleep(500)
        driver.follow()
        assertEquals(4, Camera.stills.size)
        assertNull(driver.find("receiptCrop_nextButton"))
        driver.tap("receiptCapture_endButton")
        // Exactly the four pages reach the post screen, one capture view each.
        assertEquals(4, (driver.activity as ReceiptCaptureActivity).capturedImages.size)
        (1..4).forEach { assertTrue("page $it", driver.find("receiptPost_captureView_$it") != null) }
    }
}
