/*
 * Checks the receipt capture screen against a stubbed camera: how many stills a tap takes, the
 * error popup when the camera fails, releasing and retaking the camera across leaving the app, how
 * a still is cropped to the on-screen frame and then to the cropper, and how an upload the server
 * refuses is shown. The tests read and set the shared state of Camera (stills, autofocus,
 * configures, disconnected), so a flag is set before openCapture() and counts are read after
 * shoot(). Two private helpers send one raw touch gesture to a view and switch Robolectric's
 * status bar by reflection.
 */
package com.galrevik.dahadaha.receipt

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.ReceiptCaptureActivity
import com.galrevik.dahadaha.views.CompCropperView
import com.galrevik.dahadaha.views.CompOverlayView
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.host.Camera

class ReceiptCaptureRulesTest : ReceiptAppTest() {

    @Test
    fun aFixedFocusCameraTakesOneStillATapAndACameraThatFailsShowsTheErrorPopup() {
        home()
        // Not allowed, the camera stays closed: a tap takes nothing.
        App.currentApp.navigateToReceiptCaptureScreen(App.currentApp.packageName)
        driver.follow().tap("captureButton").tap("receiptCapture_closeButton")
        assertEquals(0, Camera.stills.size)
        // Autofocus off takes the fixed-focus path; the count of 1 below shows that one tap yields
        // exactly one still there too.
        Camera.autofocus = false
        openCapture()
        shoot()
        assertEquals(1, Camera.stills.size)
        driver.tap("receiptCapture_closeButton")

        // Both failures below, configuration refused and device disconnected, must show the same
        // general error title.
        val error = driver.app.getString(R.string.error_title_general)
        Camera.configures = false
        openCapture()
        assertTrue(shows(error))
        driver.tap("messagePopup_primaryButton").tap("receiptCapture_closeButton")
        // configures is set back to true so that only the disconnect causes the second popup.
        Camera.configures = true
        Camera.disconnected = true
        openCapture()
        assertTrue(shows(error))
    }

    @Test
    fun leavingTheAppFreesTheCameraAndComingBackTakesItAgain() {
        home()
        openCapture()
        // The count stays at 1 after leaving and returning, so the camera is not held twice, and
        // the shot after it proves the retaken device still works.
        assertEquals(1, Camera.openDevices())
        driver.leaveAndReturn()
        assertEquals(1, Camera.openDevices())
        shoot()
        assertEquals(1, Camera.stills.size)
    }

    @Test
    fun theStillIsCroppedToTheFrameOnScreenThenToTheCropperAsAdjusted() {
        // Undone in the finally block, so later tests run without the status bar even when an
        // assertion here fails.
        statusBar(true)
        try {
            home()
            openCapture()
            val overlay = driver.view("overlayView") as CompOverlayView
            val frame = overlay.frameRect!!
            shoot()
            // The frame's share of the screen below the status bar, of the still turned upright.
            val still = Camera.stills.single().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // A 90 degree turn swaps the sides, so a 640x480 still becomes 480x640 upright.
            val upright = Bitmap.createBitmap(still, 0, 0, still.width, still.height, Matrix().apply { setRotate(90f) }, true)
            // fx and fy map overlay pixels to upright pixels; an upright width of 480 over an
            // overlay 240 wide gives fx 2, so frame.left 30 maps to x 60.
            val fx = upright.width / overlay.width.toFloat()
            val fy = upright.height / overlay.height.toFloat()
            val capture = (driver.activity as ReceiptCaptureActivity).currentCapture!!
            // sameAs needs equal size and equal pixels, so a one-pixel difference in the rounded
            // crop rectangle fails the check.
            assertTrue(capture.sameAs(Bitmap.createBitmap(upright, (frame.left * fx).roundToInt(), (frame.top * fy).roundToInt(),
                (frame.width * fx).roundToInt(), (frame.height * fy).roundToInt())))

            // The cropper starts on the middle half; its top-left corner dragged to the image's.
            val cropper = driver.view("receiptCrop_cropperView") as CompCropperView
            // The drag starts at the quarter point inside the padding and ends at the padding
            // origin, moving the crop's top-left to the image's top-left while its bottom-right
            // stays at three quarters.
            drag(cropper, cropper.paddingLeft + cropper.viewWidth / 4f, cropper.paddingTop + cropper.viewHeight / 4f,
                cropper.paddingLeft.toFloat(), cropper.paddingTop.toFloat())
            driver.tap("receiptCrop_nextButton")
            val page = (driver.activity as ReceiptCaptureActivity).capturedImages.single()
            // With the bottom-right left at three quarters, a 400x600 capture gives a 300x450 page
            // starting at 0,0.
            assertTrue(page.sameAs(Bitmap.createBitmap(capture, 0, 0, (capture.width * 0.75f).roundToInt(), (capture.height * 0.75f).roundToInt())))
        } finally {
            statusBar(false)
        }
    }

    @Test
    fun anUploadTheServerRefusesShowsItsReasonAndGoesBackHome() {
        // Granted up front, so the four taps below pass through the pre screens to the camera
        // without a permission prompt.
        shadowOf(driver.app).grantPermissions(Manifest.permission.CAMERA)
        joinReceiptPromotion()
        repeat(4) { driver.tap("receiptPre_nextButton") }
        shoot()
        driver.tap("receiptCrop_nextButton")
        // Meanwhile the user's other phone sends the day's three receipts for the promotion.
        repeat(3) { assertTrue(uploadFromAnotherPhone(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888))) }

        val reason = "Bu kampanyaya bugünkü katılım hakkını kullandın. Yarın yine bekleriz!"
        driver.tap("receiptPost_loadButton").tap("messagePopup_primaryButton")
        // The answer comes asynchronously, so the popup is polled for.
        until("the refusal") { shows(reason) }
        assertTrue(shows("Katılım hakkın doldu"))
        driver.tap("messagePopup_primaryButton")
        // After the refusal is dismissed, no dialog stays and the load button is still there, so
        // the upload can be tried again.
        assertTrue(driver.dialogs().isEmpty() && driver.find("receiptPost_loadButton") != null)
        driver.tap("receiptPost_loadButton").tap("messagePopup_primaryButton")
        until("the refusal again") { shows(reason) }
        // On the second refusal the secondary button leads back to MainActivity.
        driver.tap("messagePopup_secondaryButton")
        assertTrue(driver.activity is MainActivity)
    }

    /**
     * Sends DOWN at the start point, then MOVE and UP at the end point, sharing the down time t
     * with event times 0, 50 and 100 ms later, so the view sees one gesture.
     */
    private fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to (x0 to y0), MotionEvent.ACTION_MOVE to (x1 to y1), MotionEvent.ACTION_UP to (x1 to y1))
            .forEachIndexed { i, (action, at) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, action, at.first, at.second, 0)) }
    }

    /** A phone whose status bar shows above the app (Robolectric keeps its system bars package-private). */
    private fun statusBar(shown: Boolean) {
        val ui = Class.forName("org.robolectric.shadows.SystemUi")
        // The method is invoked with a null receiver, since it is static.
        val display = ui.getDeclaredMethod("systemUiForDefaultDisplay").apply { isAccessible = true }.invoke(null)
        val behavior = ui.getDeclaredField(if (shown) "STANDARD_STATUS_BAR" else "NO_STATUS_BAR").apply { isAccessible = true }.get(null)
        // Looked up by name alone, so the first declared method with that name is used whatever
        // its parameters.
        ui.declaredMethods.first { it.name == "setStatusBarBehavior" }.apply { isAccessible = true }.invoke(display, behavior)
    }
}
