package com.galrevik.dahadaha.receipt

import android.Manifest
import android.graphics.Bitmap
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import co.lanralia.feedback.activities.LanraliaActivity
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.views.PromotionPager
import com.galrevik.dahadaha.views.PromotionView
import com.google.android.material.tabs.TabLayout
import java.io.ByteArrayOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.host.Camera
import stubs.host.CameraDevice
import stubs.host.CameraImage
import stubs.host.CameraImageReader
import stubs.host.CameraSession
import stubs.host.CameraTextureView

/** The receipt screens on a phone with the back camera of stubs/host/Camera. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraDevice::class, CameraSession::class, CameraImageReader::class, CameraImage::class, CameraTextureView::class])
abstract class ReceiptAppTest : AppTest() {

    @Before fun camera() = Camera.install(driver.app)

    fun shows(text: String) = driver.texts().any { it.second == text }

    /** Follows the app until it shows what a network answer or a camera still brings. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) { if (done()) return; Thread.sleep(250); driver.follow() }
        fail("$what not reached on ${driver.activity.javaClass.simpleName}: ${driver.texts()}")
    }

    /** Signed in, from the home tab: the receipt-scan promotion's card, then its join button. */
    fun joinReceiptPromotion() {
        signedIn()
        val pager = driver.views().filterIsInstance<PromotionPager>().first()
        fun card() = driver.views().filterIsInstance<PromotionView>().firstOrNull { it.promotionData?.promotionID == 106 }
        while (card() == null && pager.currentItem < pager.adapter!!.count - 1) { pager.currentItem += 1; driver.follow() }
        card()!!.findViewById<View>(R.id.promotion_mainLayout).performClick()
        driver.follow()
        if (driver.activity is LanraliaActivity) { driver.activity.onBackPressed(); driver.follow() }
        driver.tap("promotionDetail_joinButton")
    }

    /** The system's permission dialog, answered by the user. */
    fun answerCameraPermission(granted: Boolean) {
        val request = shadowOf(driver.activity).lastRequestedPermission!!
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        if (granted) shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA)
        driver.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        driver.follow()
    }

    /** The capture screen as the guide's last step opens it, with the camera allowed before. */
    fun openCapture() {
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA)
        App.currentApp.navigateToReceiptCaptureScreen(App.currentApp.packageName)
        driver.follow()
    }

    /** Taps the shutter and waits for the crop screen. */
    fun shoot() {
        driver.tap("captureButton")
        until("the crop screen") { driver.find("receiptCrop_nextButton") != null }
    }

    /** The signed-in user's other phone sends a receipt for the promotion, one image a page. */
    fun uploadFromAnotherPhone(vararg pages: Bitmap): Boolean {
        val text = "multipart/form-data".toMediaType()
        val fields = mapOf("PromotionID" to "106".toRequestBody(text), "CDSUUID" to App.currentApp.currentConsumer!!.cdsuuid!!.toRequestBody(text))
        val parts = pages.mapIndexed { i, page ->
            val png = ByteArrayOutputStream().also { page.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            MultipartBody.Part.createFormData("ReceiptImage", "image_$i.png", png.toRequestBody("image/*".toMediaType()))
        }
        return ApiClient.shared.uploadReceipt(fields, parts.toTypedArray()).execute().isSuccessful
    }

    fun text(id: String) = (driver.view(id) as TextView).text.toString()

    /** The capture screen's tabs: single page (0) or several pages (1). */
    fun pages(tab: Int) {
        (driver.view("receiptCapture_tab") as TabLayout).getTabAt(tab)!!.view.performClick()
        driver.follow()
    }
}
