/*
 * Drives a receipt scan in one activity that swaps three screens in a single container: a camera
 * screen, a crop screen and a review-and-upload screen. The camera screen runs a camera2 preview
 * on a background thread. A tap starts a focus trigger, a still JPEG lands in an ImageReader, and
 * ImageHandler rotates that image and crops it to the overlay frame before passing it to the
 * activity. The activity holds the shared state that the screens read through getReceiptActivity:
 * the step counter, the list of accepted pages, the page being cropped and two mode flags. The
 * review screen recompresses the accepted pages, writes them to the cache directory and sends them
 * as one multipart upload.
 */
package com.galrevik.dahadaha.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.graphics.drawable.LayerDrawable
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.util.SparseIntArray
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.popups.PopupLoading
import com.galrevik.dahadaha.views.AutoFitTextureView
import com.galrevik.dahadaha.views.CompCaptureView
import com.galrevik.dahadaha.views.CompCropperView
import com.galrevik.dahadaha.views.CompOverlayView
import com.galrevik.dahadaha.views.CompPreviewView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import app.util.CommonHelpers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Hosts the screens in R.id.receiptCapture_container through the fragment back stack. Each screen
 * reaches this activity by casting its host, so the screens only work when hosted here.
 */
class ReceiptCaptureActivity : BaseActivity() {

    /**
     * Position in the multi-page flow, from 0 to 7. An even value waits for the capture of page
     * step / 2 + 1, and an odd value shows the page just accepted. onCropped, onCaptureTapped and
     * handlePrevStep keep capturedImages at (step + 1) / 2 entries; for example, step 3 holds two
     * pages. Single-page mode leaves the value at 0.
     */
    var step = 0
    /**
     * Accepted, cropped pages in capture order, so the last entry is the newest page. The review
     * screen and upload read their pages from this list.
     */
    var capturedImages : MutableList<Bitmap> = ArrayList<Bitmap>()
    /**
     * The crop handed over by the camera screen, which handleCropStep shows for adjustment. Each
     * capture replaces it, and cropping does not clear it.
     */
    var currentCapture : Bitmap? = null
    /**
     * Mirrors the camera screen's tab, where position 0 means single page. When true, a cropped
     * page goes straight to the review screen, and prev or cancel drop the last page without
     * moving step.
     */
    var singlePageMode = true
    /**
     * Set before a screen goes back to the camera screen. refreshStep then shows the preview
     * without animation and without logging a page view, and it clears the flag again on steps 2,
     * 4 and 6.
     */
    var navigatingBack = false


    /**
     * Owns the camera. It opens the camera in onResume or when the texture appears, closes it in
     * onPause, and turns step changes into button and overlay looks. Camera callbacks and image
     * work run on backgroundHandler, while the crop result comes back on the main thread.
     */
    class CaptureFragment : Fragment(), TextureView.SurfaceTextureListener {

        /**
         * 0 means idle. capturePicture sets 1 and runPrecaptureSequence sets 2, and unlockFocus or
         * a failed send puts it back to 0. captureCallback receives the results of these requests
         * while they are in flight.
         */
        var captureState : Int = 0
        /**
         * Held from openCamera until the device state callback fires. Closing in closeCamera
         * therefore waits for an open in progress instead of racing it.
         */
        private var cameraOpenCloseLock = Semaphore(1)
        /**
         * JPEG rotation in degrees, computed as (table value + sensor orientation + 270) % 360.
         * With display rotation 0 and a sensor at 90 this gives (90 + 90 + 270) % 360 = 90. It is
         * set in setUpCameraOutputs, refreshed before each still, and also picks ImageHandler's
         * rotation.
         */
        var pictureOrientation : Int = 0
        /**
         * The torch choice for both preview and still requests. updateFlashMode and
         * captureStillPicture read it when they build a request.
         */
        var torchOn = false
        /**
         * Taken from FLASH_INFO_AVAILABLE of the chosen camera. When false, the torch button is
         * hidden.
         */
        private var hasFlash = false
        /**
         * Assigned only in onOpened, and cleared on close, disconnect or error. onConfigured
         * checks it so that a session arriving after the camera closed is not kept.
         */
        var cameraDevice : CameraDevice? = null
        /**
         * Id of the first camera that is not front-facing, set in setUpCameraOutputs.
         * chooseFpsRange and updateSensorOrientation force-unwrap it, so it must be set before
         * they run.
         */
        private var cameraId : String? = null
        /**
         * Non-null only between onConfigured and closeCamera. capturePicture uses this to refuse
         * taps before the preview is running.
         */
        var captureSession : CameraCaptureSession? = null
        /**
         * Started in onResume and stopped in closeCamera. It runs the image listener, ImageHandler
         * and the preview and trigger callbacks.
         */
        private var backgroundThread : HandlerThread? = null
        var backgroundHandler : Handler? = null
        /**
         * Holds at most one JPEG at a time. ImageHandler closes each image so that the next still
         * can be acquired.
         */
        private var imageReader : ImageReader? = null
        /**
         * Shared template for the preview and for the focus and precapture triggers. A value set
         * on it stays until overwritten, so each trigger method sets the fields it relies on
         * before building.
         */
        var previewRequestBuilder : CaptureRequest.Builder? = null
        /**
         * The repeating preview, built in onConfigured with continuous autofocus. unlockFocus
         * restarts this object rather than a fresh build from the builder.
         */
        var previewRequest : CaptureRequest? = null
        /**
         * The chosen preview buffer size in sensor orientation. configureTransform returns early
         * while it is null.
         */
        private var previewSize : Size? = null


        companion object {
            fun newInstance(): CaptureFragment {
                return CaptureFragment()
            }

            /**
             * Maps display rotation to a base angle in degrees for the picture orientation
             * formula; for example, ROTATION_90 gives 0.
             */
            private val orientationByRotation : SparseIntArray = SparseIntArray().apply {
                append(Surface.ROTATION_0, 90)
                append(Surface.ROTATION_90, 0)
                append(Surface.ROTATION_180, 270)
                append(Surface.ROTATION_270, 180)
            }

            /**
             * Picks a preview size with exactly the aspect of aspectRatio, within 1920 by 1080.
             * Among matches that cover the texture it takes the smallest area. If none covers the
             * texture it takes the largest match, and with no match at all it returns sizes[0].
             * For example, with a 1920 by 1080 ratio and a 2000 by 1080 texture, 1920x1080 is too
             * narrow, so it lands among the too-small sizes and wins as the largest.
             */
            private fun getOptimalPreviewSize(
                sizes: Array<Size>,
                textureWidth: Int,
                textureHeight: Int,
                maxWidth: Int,
                maxHeight: Int,
                aspectRatio: Size
            ): Size? {
                val bigEnough = ArrayList<Size>()
                val notBigEnough = ArrayList<Size>()

                val w = aspectRatio.width
                val h = aspectRatio.height

                for (option in sizes) {
                    if (option.width <= 1920 && option.height <= 1080) {
                        // Integer arithmetic: a size matches only if scaling its width by h / w
                        // lands exactly on its height. For example, 1280 * 1080 / 1920 = 720, so
                        // 1280x720 is accepted.
                        val matchingHeight = option.width * h / w
                        if (option.height == matchingHeight) {
                            if (option.width >= textureWidth && option.height >= textureHeight) {
                                bigEnough.add(option)
                            } else {
                                notBigEnough.add(option)
                            }
                        }
                    }
                }

                return when {
                    (bigEnough.size > 0) -> (Collections.min(bigEnough, CompareSizesByArea()))
                    (notBigEnough.size > 0) -> (Collections.max(
                        notBigEnough,
                        CompareSizesByArea()
                    ))
                    else                            -> sizes[0]
                }
            }

        }


        /**
         * Orders sizes by pixel count. The products are taken as Long so that large sizes cannot
         * overflow Int, and signum folds the difference to -1, 0 or 1. For example, 1920x1080
         * against 1280x720 gives 2073600 - 921600 > 0, so the result is 1.
         */
        class CompareSizesByArea : Comparator<Size> {
            override fun compare(lhs : Size, rhs : Size) : Int {
                return java.lang.Long.signum(
                    lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height
                )
            }
        }


        /**
         * Registered with backgroundHandler, so it runs on the camera thread. It passes the image
         * to an ImageHandler together with two rects: the texture's visible size as the coordinate
         * space and the overlay's frameRect as the crop. The crop therefore follows the frame the
         * user saw on screen.
         */
        private val imageAvailableListener : ImageReader.OnImageAvailableListener =
            object : ImageReader.OnImageAvailableListener {
                override fun onImageAvailable(reader: ImageReader) {

                    val camFrame : Rect = Rect().also {
                        requireView().findViewById<CompOverlayView>(R.id.overlayView)
                            .getGlobalVisibleRect(it)
                    }

                    val previewFrame : Rect = Rect().also {
                        requireView().findViewById<AutoFitTextureView>(R.id.textureView)
                            .getGlobalVisibleRect(it)
                    }

                    // Posting to the same handler queues the decode behind any work already there.
                    // quitSafely in closeCamera still lets it run before the thread ends.
                    backgroundHandler!!.post(
                        ImageHandler(
                            reader.acquireNextImage(),
                            pictureOrientation,
                            com.galrevik.dahadaha.views.Rect(0, 0, previewFrame.width(), previewFrame.height()),
                            requireView().findViewById<CompOverlayView>(R.id.overlayView).frameRect!!,
                            object : ImageHandler.CropListener {
                                // Called on the background thread: the crop screen opens on the
                                // main thread, unless the screen has gone or saved its state.
                                override fun onCaptureCropped(cropped : Bitmap) {
                                    activity?.runOnUiThread {
                                        if (isAdded && !isStateSaved) {
                                            getReceiptActivity().onCaptureCropped(cropped)
                                        }
                                    }
                                }
                            })
                    )

                }
            }

        /**
         * Opening holds cameraOpenCloseLock, and each of the three callbacks releases it first, so
         * a waiting closeCamera or a later openCamera can go on. On disconnect or error the device
         * is closed and dropped, and no session is built.
         */
        private val cameraStateCallback : CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
            override fun onOpened(cameraDevice: CameraDevice) {
                cameraOpenCloseLock.release()
                this@CaptureFragment.cameraDevice = cameraDevice
                // Needs imageReader and the texture's surface, both prepared by
                // setUpCameraOutputs, which openCamera runs before opening.
                createCameraPreviewSession()
            }

            override fun onDisconnected(cameraDevice: CameraDevice) {
                cameraOpenCloseLock.release()
                cameraDevice.close()
                this@CaptureFragment.cameraDevice = null
            }

            override fun onError(cameraDevice: CameraDevice, error: Int) {
                cameraOpenCloseLock.release()
                cameraDevice.close()
                this@CaptureFragment.cameraDevice = null
            }
        }

        /**
         * Shared by the repeating preview and the focus and precapture requests, so all their
         * results arrive in one place. It is constructed with this screen.
         */
        val captureCallback = CaptureFragmentCaptureCallback(this)


        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_receipt_capture, container, false)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        /**
         * Wires the controls and then calls refreshStep. After a pop from the back stack the view
         * is rebuilt, so this is how a returning screen takes on the current step's look.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)


            view.findViewById<AutoFitTextureView>(R.id.textureView).also {
                // onResume sets the same listener again when the texture is not yet available.
                it.surfaceTextureListener = this
            }

            (view.findViewById<Button>(R.id.captureButton)).setOnClickListener(
                CaptureFragmentClickListener(
                    3,
                    this
                )
            )

            view.findViewById<CompOverlayView>(R.id.overlayView).setTintColor(Color.RED)

            // Each button gets its own code for CaptureFragmentClickListener: the capture button
            // 3, prev 1, end 0 and torch 2.
            view.findViewById<Button>(R.id.receiptCapture_prevButton).setOnClickListener(
                CaptureFragmentClickListener(
                    1,
                    this
                )
            )

            view.findViewById<Button>(R.id.receiptCapture_endButton).setOnClickListener(
                CaptureFragmentClickListener(
                    0,
                    this
                )
            )

            // The tab starts hidden and updateViews(0) shows it again, so the mode can only be
            // chosen before a page is shown.
            val tabLayout : TabLayout = view.findViewById<TabLayout>(R.id.receiptCapture_tab)
            tabLayout.visibility = View.GONE
            // selectTab runs before the listener is added, so restoring the tab from
            // singlePageMode does not write the mode back.
            tabLayout.selectTab(tabLayout.getTabAt(if (getReceiptActivity().singlePageMode) 0 else 1))
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A null tab counts as position 0, which means single page.
                    getReceiptActivity().singlePageMode = (tab?.position ?: 0) == 0
                }

            })

            val torchButton : AppCompatImageButton = view.findViewById(R.id.receiptCapture_torchButton)
            // torchOn lives on the fragment instance, so it survives the view being rebuilt, and
            // the button's selected look is restored from it.
            torchButton.isSelected = torchOn
            torchButton.setOnClickListener(CaptureFragmentClickListener(2, this))

            getReceiptActivity().refreshStep()
        }


        /**
         * A fresh background thread is started before any camera work, because setUpCameraOutputs
         * registers the reader on backgroundHandler. If the texture already exists, as when coming
         * back from pause, the camera opens at once; otherwise onSurfaceTextureAvailable opens it.
         */
        override fun onResume() {
            super.onResume()

            backgroundThread = HandlerThread("CameraBackground").also {
                it.start()
            }
            backgroundHandler = backgroundThread!!.looper.let {
                Handler(it)
            }


            requireView().findViewById<AutoFitTextureView>(R.id.textureView).also { textureView ->
                if (textureView.isAvailable) {
                    openCamera(textureView.width, textureView.height)
                } else {
                    textureView.surfaceTextureListener = this
                }
            }

            updateTorchButton()
        }

        /**
         * Opens the camera once the texture has a surface. backgroundHandler must already be set
         * by onResume, or setUpCameraOutputs ends in its error popup.
         */
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width : Int, height : Int) {
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width : Int, height : Int) {
            configureTransform(width, height)
        }

        /**
         * Closing before super.onPause frees the camera every time the screen leaves. That
         * includes when onCaptureCropped replaces this screen with the crop screen.
         */
        override fun onPause() {
            closeCamera()
            super.onPause()
        }

        /**
         * Returning true lets the TextureView release the SurfaceTexture.
         */
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            // onPause may have closed the camera already. In that case a second call finds the
            // fields and backgroundThread null, so it only takes and releases the lock.
            closeCamera()
            return true
        }

        /**
         * Closes session, device and reader while holding the lock, then stops the background
         * thread once nothing can post to it.
         */
        private fun closeCamera() {
            try {
                cameraOpenCloseLock.acquire()
                captureSession?.close()
                captureSession = null
                cameraDevice?.close()
                cameraDevice = null
                imageReader?.close()
                imageReader = null
            } catch (e : InterruptedException) {
                throw RuntimeException("Interrupted while trying to lock camera closing.", e)
            } finally {
                cameraOpenCloseLock.release()
            }

            // quitSafely lets already queued messages, such as a pending ImageHandler, finish, and
            // join blocks the caller until they have.
            backgroundThread?.quitSafely()
            try {
                backgroundThread?.join()
                backgroundThread = null
                backgroundHandler = null
            } catch (e : InterruptedException) {
                e.printStackTrace()
            }
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        }





        /**
         * First step of a still: starts an autofocus trigger. It is ignored unless captureState is
         * 0, so repeated taps start only one sequence, and until the preview session is
         * configured (the camera not yet open, or not allowed).
         */
        fun capturePicture() {
            if (captureState == 0 && captureSession != null) {
                try {

                    // The start trigger stays set on the builder until unlockFocus replaces it
                    // with CANCEL.
                    previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START)
                    previewRequestBuilder!!.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chooseFpsRange())
                    updateFlashMode()
                    // The state is set before the request goes out, so captureCallback on the
                    // camera thread sees 1 for this request's results.
                    captureState = 1
                    captureSession?.capture(
                        previewRequestBuilder!!.build(), captureCallback,
                        backgroundHandler
                    )
                } catch (e : CameraAccessException) {
                    e.printStackTrace()
                    // A failed send returns to idle so that the next tap can try again.
                    captureState = 0
                }
            }
        }

        /**
         * Takes the JPEG with a one-off request that targets only the ImageReader surface. The
         * request uses auto focus, the chosen torch setting, a fresh JPEG orientation and top
         * quality. The preview is stopped and pending requests are aborted first, so the still is
         * not queued behind them. On completion, unlockFocus restarts the preview. The image
         * itself arrives through imageAvailableListener, not through this callback.
         */
        fun captureStillPicture() {
            try {
                if (activity != null && cameraDevice != null) {
                    val captureBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                    captureBuilder.addTarget(imageReader!!.surface)
                    captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                    captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
                    if (torchOn) {
                        captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH)
                    } else {
                        captureBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF)
                    }
                    // Rereads the display rotation, so a device turned since setup still gets a
                    // matching JPEG_ORIENTATION and ImageHandler rotation.
                    updateSensorOrientation()
                    captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, pictureOrientation)
                    captureBuilder.set(CaptureRequest.JPEG_QUALITY, 100.toByte())
                    captureBuilder.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_HIGH_QUALITY)
                    captureBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chooseFpsRange())

                    val stillCaptureCallback = object : CameraCaptureSession.CaptureCallback() {
                        override fun onCaptureCompleted(
                            session: CameraCaptureSession,
                            request: CaptureRequest,
                            result: TotalCaptureResult
                        ) {
                            unlockFocus()
                        }
                    }

                    captureSession!!.stopRepeating()
                    captureSession!!.abortCaptures()
                    // With a null handler, the completion is delivered on the calling thread's
                    // looper.
                    captureSession!!.capture(captureBuilder.build(), stillCaptureCallback, null)
                }
            } catch (e : CameraAccessException) {
                e.printStackTrace()
            }
        }

        /**
         * Starts the auto-exposure precapture using the preview template. captureState is set to 2
         * before sending, so the results of this request are read against that state.
         */
        fun runPrecaptureSequence() {
            try {
                previewRequestBuilder!!.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                previewRequestBuilder!!.set(
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START
                )
                previewRequestBuilder!!.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chooseFpsRange())
                updateFlashMode()
                captureState = 2
                captureSession!!.capture(previewRequestBuilder!!.build(), captureCallback, backgroundHandler)
            } catch (e : CameraAccessException) {
                e.printStackTrace()
            }
        }

        /**
         * Ends a capture. It sends one AF cancel to release focus, returns captureState to 0 so
         * taps are accepted again, and restarts the repeating preview that captureStillPicture
         * stopped. Any failure still resets the state to 0.
         */
        fun unlockFocus() {
            try {
                previewRequestBuilder!!.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                previewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
                previewRequestBuilder!!.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chooseFpsRange())
                captureSession?.capture(previewRequestBuilder!!.build(), captureCallback, backgroundHandler)
                captureState = 0
                updateFlashMode()
                captureSession?.setRepeatingRequest(previewRequest!!, captureCallback, backgroundHandler)
            } catch (e : Exception) {
                e.printStackTrace()
                captureState = 0
            }
        }

        /**
         * animate defaults to true. refreshStep passes false when going back, so the preview then
         * appears without animation.
         */
        fun showPreviewView(image : Bitmap, position : Int, colorID : Int, animate : Boolean? = true) {
            requireView().findViewById<CompOverlayView>(R.id.overlayView).showPreviewView(image, position, colorID, animate)
        }

        fun showOverlayViews(croppedImage : Bitmap, previewImage : Bitmap, position : Int, colorID : Int) {
            requireView().findViewById<CompOverlayView>(R.id.overlayView).showViews(croppedImage, previewImage, position, colorID)
        }

        fun hideOverlayViews() {
            requireView().findViewById<CompOverlayView>(R.id.overlayView).hideViews()
        }

        fun showCropped(image : Bitmap) {
            requireView().findViewById<CompOverlayView>(R.id.overlayView).showCropped(image)
        }

        fun hideCropView() {
            requireView().findViewById<CompOverlayView>(R.id.overlayView).hideCropped()
        }




        /**
         * Restyles the capture button's layered background and the overlay tint for a step. Step 0
         * builds a fresh drawable. Later steps edit the layers already on the button, so they
         * require the current background to be a LayerDrawable. Even steps tint the background
         * with the page colour and print the page number 2 to 4. Odd steps grey the background and
         * show the more-image layer, and step 7 dims the button to 0.1 alpha.
         */
        fun updateViews(currentStep : Int) {
            when (currentStep) {
                0 -> {
                    val color = ContextCompat.getColor(requireContext(), R.color.appRed)

                    // A fresh drawable, so the capture-image layer is visible and the more layer
                    // hidden whatever earlier steps set.
                    val drawableBg = ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.bg_capture
                    )
                        as LayerDrawable

                    (drawableBg.findDrawableByLayerId(R.id.captureDrawableBg)).setTint(
                        color
                    )
                    (drawableBg.findDrawableByLayerId(R.id.captureDrawableImg)).alpha = 255
                    (drawableBg.findDrawableByLayerId(R.id.moreDrawableImg)).alpha = 0


                    requireView().findViewById<Button>(R.id.captureButton).also {
                        it.background = drawableBg
                        it.text = null
                    }

                    requireView().findViewById<Button>(R.id.receiptCapture_endButton).visibility =
                        View.GONE
                    requireView().findViewById<Button>(R.id.receiptCapture_prevButton).visibility =
                        View.GONE
                    requireView().findViewById<TabLayout>(R.id.receiptCapture_tab).visibility =
                        View.VISIBLE

                    requireView().findViewById<CompOverlayView>(R.id.overlayView).setTintColor(color)

                }
                1 -> {
                    requireView().findViewById<Button>(R.id.captureButton).also {
                        val layer = (it.background as LayerDrawable)
                        layer.findDrawableByLayerId(R.id.captureDrawableImg).alpha = 0
                        layer.findDrawableByLayerId(R.id.moreDrawableImg).alpha = 255
                        layer.findDrawableByLayerId(R.id.captureDrawableBg).setTint(ContextCompat.getColor(requireContext(), R.color.captureGrayColor))
                        it.background = layer
                        it.text = null
                    }

                    requireView().findViewById<Button>(R.id.receiptCapture_endButton).visibility =
                        View.VISIBLE
                    requireView().findViewById<Button>(R.id.receiptCapture_prevButton).visibility =
                        View.VISIBLE
                    requireView().findViewById<TabLayout>(R.id.receiptCapture_tab).visibility =
                        View.GONE

                    requireView().findViewById<CompOverlayView>(R.id.overlayView).setTintColor(Color.WHITE)
                }
                2 -> {
                    val color : Int = ContextCompat.getColor(requireContext(), R.color.appOrange)

                    val captureButton = requireView().findViewById<Button>(R.id.captureButton)
                    (captureButton.background as LayerDrawable).also {
                        it.findDrawableByLayerId(R.id.captureDrawableBg).setTint(color)
                        it.findDrawableByLayerId(R.id.captureDrawableImg).alpha = 0
                        it.findDrawableByLayerId(R.id.moreDrawableImg).alpha = 0
                        captureButton.background = it
                    }
                    captureButton.text = "2"

                    requireView().findViewById<CompOverlayView>(R.id.overlayView).setTintColor(color)

                }
                3 -> {

                    val captureButton = requireView().findViewById<Button>(R.id.captureButton)
                    (captureButton.background as LayerDrawable).also {
                        it.findDrawableByLayerId(R.id.captureDrawableImg).alpha = 0
                        it.findDrawableByLayerId(R.id.captureDrawableBg).setTint(ContextCompat.getColor(requireContext(), R.color.captureGrayColor))
                        it.findDrawableByLayerId(R.id.moreDrawableImg).apply {
                            setTint(ContextCompat.getColor(requireContext(), R.color.appGreen))
                            alpha = 255
                        }
                        captureButton.background = it
                    }
                    captureButton.text = null
                    requireView().findViewById<CompOverlayView>(R.id.overlayView).setTintColor(Color.WHITE)
                }
                4 -> {
                    val color : Int = ContextCompat.getColor(requireContext(), R.color.appGreen)
                    var captureButton = requireView().findViewById<Button>(R.id.captureButton)
                    (captureButton.background as LayerDrawable).also {
                        it.findDrawableByLayerId(R.id.captureDrawableBg).setTint(color)
                        it.findDrawableByLayerId(R.id.captureDrawableImg).alpha = 0
                        it.findDrawableByLayerId(R.id.moreDrawableImg).alpha = 0
                        captureButton.background = it
                    }
                    captureButton.text = "3"
                    requireView().findViewById<CompOverlayView>(R.id.overlayView).setTintColor(color)
                }
                5 -> {
                    val captureButton = requireView().findViewById<Button>(R.id.captureButton)
                    (captureButton.background as LayerDrawable).also {
                        it.findDrawableByLayerId(R.id.captureDrawableBg).setTint(ContextCompat.getColor(requireContext(), R.color.captureGrayColor))
                        it.findDrawableByLayerId(R.id.captureDrawableImg).alpha = 0
                        it.findDrawableByLayerId(R.id.moreDrawableImg).apply {
                            setTint(ContextCompat.getColor(requireContext(), R.color.appYellow))
                            alpha = 255
                        }
                        captureButton.background = it
                    }
                    captureButton.text = null
                    requireView().findViewById<CompOverlayView>(R.id.overlayView).setTintColor(Color.WHITE)
                }
                6 -> {
                    val color : Int = ContextCompat.getColor(requireContext(), R.color.appYellow)
                    var captureButton = requireView().findViewById<Button>(R.id.captureButton)
                    (captureButton.background as LayerDrawable).also {
                        it.findDrawableByLayerId(R.id.captureDrawableBg).setTint(color)
                        it.findDrawableByLayerId(R.id.captureDrawableImg).alpha = 0
                        it.findDrawableByLayerId(R.id.captureDrawableImg).alpha = 0
                        it.findDrawableByLayerId(R.id.moreDrawableImg).alpha = 0
                        captureButton.background = it
                    }
                    captureButton.apply {
                        text = "4"
                        // Undoes the dimming from step 7 when going back to step 6.
                        alpha = 1.0F
                    }

                    requireView().findViewById<CompOverlayView>(R.id.overlayView).setTintColor(color)
                }
                7 -> {
                    val captureButton = requireView().findViewById<Button>(R.id.captureButton)
                    (captureButton.background as LayerDrawable).also {
                        it.findDrawableByLayerId(R.id.captureDrawableBg).setTint(ContextCompat.getColor(requireContext(), R.color.captureGrayColor))
                        it.findDrawableByLayerId(R.id.captureDrawableImg).alpha = 0
                        it.findDrawableByLayerId(R.id.moreDrawableImg).apply {
                            alpha = 255
                            setTint(Color.BLACK)
                        }
                        captureButton.background = it
                    }
                    captureButton.apply {
                        text = null
                        // Dimmed to match onCaptureTapped, which ignores taps on step 7.
                        alpha = 0.1F

                    }
                    requireView().findViewById<CompOverlayView>(R.id.overlayView).setTintColor(Color.WHITE)
                }
            }
        }



        /**
         * Casts the host activity; the cast fails if this screen is hosted anywhere else.
         */
        fun getReceiptActivity() : ReceiptCaptureActivity {
            return (activity as ReceiptCaptureActivity)
        }




        private fun updateTorchButton() {
            if (hasFlash) {
                requireView().findViewById<AppCompatImageButton>(R.id.receiptCapture_torchButton).visibility = View.VISIBLE
            } else {
                requireView().findViewById<AppCompatImageButton>(R.id.receiptCapture_torchButton).visibility = View.GONE
            }
        }



        /**
         * Writes the torch choice onto the shared preview builder. Only requests built afterwards
         * carry it.
         */
        fun updateFlashMode() {
            if (torchOn) {
                previewRequestBuilder!!.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH)
            } else {
                previewRequestBuilder!!.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF)
            }
        }

        /**
         * Builds the preview request on the texture's surface and opens a session with both that
         * surface and the reader's, because a later still can only target surfaces given here.
         * Once configured, it sets the fps range and continuous-picture focus and starts the
         * repeating preview. A failed configuration or a camera access error shows the general
         * error popup.
         */
        private fun createCameraPreviewSession() {
            try {
                val surfaceTexture = requireView().findViewById<AutoFitTextureView>(R.id.textureView).surfaceTexture!!
                val surface: Surface = Surface(surfaceTexture)
                previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                previewRequestBuilder!!.addTarget(surface)

                cameraDevice!!.createCaptureSession(
                    listOf(surface, imageReader!!.surface),
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session : CameraCaptureSession) {
                            // The camera may have closed while the session was being configured,
                            // and in that case the session is not kept.
                            if (cameraDevice == null) {
                                return
                            }

                            captureSession = session
                            try {
                                previewRequestBuilder!!.set(
                                    CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                    chooseFpsRange()
                                )
                                previewRequestBuilder!!.set(
                                    CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                                )
                                previewRequest = previewRequestBuilder!!.build()
                                captureSession!!.setRepeatingRequest(
                                    previewRequest!!,
                                    captureCallback,
                                    backgroundHandler
                                )
                            } catch (e: CameraAccessException) {
                                e.printStackTrace()
                            }
                        }
                        override fun onConfigureFailed(session : CameraCaptureSession) {
                            CommonHelpers.createPopupWithIcon(R.drawable.popup_icon_error).also { popup ->
                                popup.title = getString(R.string.error_title_general)
                                popup.message = getString(R.string.error_message_general)
                                popup.primaryButton = getString(R.string.ok)
                                popup.secondaryButton = ""
                                popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "Error")
                            }
                        }
                    },
                    null
                )
            } catch (e : CameraAccessException) {
                e.printStackTrace()
                Popup().also { popup ->
                    popup.iconId = R.drawable.popup_icon_error
                    popup.title = getString(R.string.error_title_general)
                    popup.message = getString(R.string.error_message_general)
                    popup.primaryButton = getString(R.string.ok)
                    popup.secondaryButton = ""
                    popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "Error")
                }
            }
        }

        /**
         * Picks the auto-exposure range whose upper bound is the lowest one that still reaches 10
         * fps; on a tie, the first listed stays. For example, [15,15], [7,30] and [30,30] give
         * [15,15]. It returns null when no range reaches 10. Characteristics are read on every
         * call, so cameraId must be set.
         */
        fun chooseFpsRange() : Range<Int>? {
            val manager : CameraManager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager

            var characteristics : CameraCharacteristics? = null

            try {
                characteristics = manager.getCameraCharacteristics(cameraId!!)
            } catch (e : CameraAccessException) {
                e.printStackTrace()
            }

            val ranges = characteristics!!.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
            )!!

            var range : Range<Int>? = null

            val maxMinFps : Int = 10

            ranges.forEach {
                if (it.upper >= maxMinFps && (range == null || it.upper < range!!.upper)) {
                    range = it
                }
            }

            return range
        }



        /**
         * Same formula as in setUpCameraOutputs, applied to the current display rotation.
         */
        private fun updateSensorOrientation() {
            val rotation = activity?.windowManager?.defaultDisplay?.rotation ?: 0
            val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager

            val characteristics = manager.getCameraCharacteristics(cameraId!!)
            val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!

            pictureOrientation = (orientationByRotation[rotation] + sensorOrientation + 270) % 360
        }


        /**
         * Maps the preview buffer onto the view for the current display rotation. Rotation 0 keeps
         * the identity and 180 rotates half a turn. For 90 and 270, the buffer rect is centred on
         * the view, mapped, scaled so that the preview fills the view, and then rotated.
         */
        fun configureTransform(viewWidth : Int, viewHeight : Int) {
            val activity = activity
            val textureView = view?.findViewById<AutoFitTextureView>(R.id.textureView)

            if (textureView == null || previewSize == null || activity == null) {
                return
            }

            val rotation = activity.windowManager.defaultDisplay.rotation
            val matrix = Matrix()
            val viewRect = RectF(0F, 0F, viewWidth.toFloat(), viewHeight.toFloat())
            // The buffer rect uses the preview's height as width and its width as height, because
            // the buffer is in sensor orientation.
            val bufferRect = RectF(0F, 0F, previewSize!!.height.toFloat(), previewSize!!.width.toFloat())
            val centerX = viewRect.centerX()
            val centerY = viewRect.centerY()

            when (rotation) {
                Surface.ROTATION_0 -> {}
                Surface.ROTATION_90, Surface.ROTATION_270 -> {
                    bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)

                    // The larger of the two ratios fills the view. For example, with a 2000 by
                    // 1000 view and a 1920 by 1080 preview, the ratios are 1000 / 1080 = 0.93 and
                    // 2000 / 1920 = 1.04, so the scale is 1.04.
                    val scale = (viewHeight.toFloat() / previewSize!!.height).coerceAtLeast(
                        viewWidth.toFloat() / previewSize!!.width
                    )

                    matrix.postScale(scale, scale, centerX, centerY)
                    // Rotates by 90 * (rotation - 2) degrees: -90 for ROTATION_90 (value 1) and 90
                    // for ROTATION_270 (value 3).
                    matrix.postRotate(90F * (rotation - 2), centerX, centerY)
                }
                Surface.ROTATION_180 -> {
                    matrix.postRotate(180F, centerX, centerY)
                }
            }

            textureView.setTransform(matrix)
        }


        /**
         * Without CAMERA permission it returns silently and the preview stays blank. Otherwise it
         * picks the outputs and transform, then takes cameraOpenCloseLock, waiting up to 2.5 s for
         * a close in progress. The lock is released by cameraStateCallback, not here, and the null
         * handler delivers those callbacks on the calling thread's looper.
         */
        fun openCamera(width: Int, height: Int) {
            val context = requireContext()
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            setUpCameraOutputs(width, height)
            configureTransform(width, height)
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                    throw RuntimeException("Time out waiting to lock camera opening.")
                }
                manager.openCamera(cameraId!!, cameraStateCallback, null)
            } catch (e : CameraAccessException) {
                e.printStackTrace()
            } catch (e : InterruptedException) {
                throw RuntimeException("Interrupted while trying to lock camera opening.", e)
            }
        }

        /**
         * Uses the first camera that is not front-facing and has a stream configuration map. It
         * picks the JPEG size nearest the screen's height-to-width ratio and works out whether
         * sensor and display axes are swapped. It then chooses the preview size, creates the
         * one-image JPEG reader at that size and sizes the texture. Exceptions other than camera
         * access errors show the general error popup.
         */
        private fun setUpCameraOutputs(width: Int, height: Int) {
            val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
            try {
                for (cameraId in manager.cameraIdList) {
                    val characteristics = manager.getCameraCharacteristics(cameraId)

                    // Front-facing cameras are skipped
                    val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue
                    }

                    // Set before the map check, so a camera without a map still leaves its id here
                    // when the loop continues.
                    this.cameraId = cameraId

                    val displaySize : Point = Point().also {
                        activity?.windowManager?.defaultDisplay?.getRealSize(it)
                    }

                    // Screen height over width; a portrait screen of 2340 by 1080 gives about
                    // 2.17. This is compared against each JPEG size's width over height.
                    val aspectRatio: Double = displaySize.y.toDouble() / displaySize.x.toDouble()
                    val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: continue

                    val jpegSizes : List<Size> = map.getOutputSizes(ImageFormat.JPEG).toList()

                    // CompareSizesByRatio ranks closer ratios higher, so max returns the closest.
                    // Against 2.17, 1920x1080 at 1.78 beats 4000x3000 at 1.33.
                    val closestRatioSize = Collections.max(jpegSizes, CompareSizesByRatio(aspectRatio))

                    val rotation = activity?.windowManager?.defaultDisplay?.rotation ?: 0
                    val sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!

                    // Swapped when sensor and display are a quarter turn apart, such as a sensor
                    // at 90 with display rotation 0. Widths and heights are then exchanged before
                    // matching sizes.
                    var swappedDimensions : Boolean = false
                    when (rotation) {
                        Surface.ROTATION_0, Surface.ROTATION_180 -> {
                            if (sensorOrientation == 90 ||sensorOrientation == 270) {
                                swappedDimensions = true
                            }
                        }
                        Surface.ROTATION_90, Surface.ROTATION_270 -> {
                            if (sensorOrientation == 0 || sensorOrientation == 180) {
                                swappedDimensions = true
                            }
                        }
                        else -> {}
                    }

                    pictureOrientation = (orientationByRotation[rotation] + sensorOrientation + 270) % 360

                    var displayWidth : Int = displaySize.x
                    var displayHeight : Int = displaySize.y

                    if (swappedDimensions) {
                        displayWidth = displaySize.y
                        displayHeight = displaySize.x
                    }

                    // The view's size in sensor terms, which the preview should cover if a
                    // matching size allows.
                    val rotatedWidth = if (swappedDimensions) height else width
                    val rotatedHeight = if (swappedDimensions) width else height

                    val maxPreviewWidth = if (displayWidth > 1920) 1920 else displayWidth
                    val maxPreviewHeight = if (displayHeight > 1080) 1080 else displayHeight

                    val outputSizes : Array<Size> = map.getOutputSizes(SurfaceTexture::class.java)


                    previewSize = getOptimalPreviewSize(
                        outputSizes,
                        rotatedWidth,
                        rotatedHeight,
                        maxPreviewWidth,
                        maxPreviewHeight,
                        closestRatioSize
                    )

                    // The reader takes the preview size, not closestRatioSize, so stills come out
                    // at preview resolution. Its listener needs backgroundHandler from onResume.
                    imageReader = ImageReader.newInstance(
                        previewSize!!.width,
                        previewSize!!.height,
                        ImageFormat.JPEG,
                        1
                    ).also {
                        it.setOnImageAvailableListener(imageAvailableListener, backgroundHandler!!)
                    }

                    requireView().findViewById<AutoFitTextureView>(R.id.textureView).also {
                        // surfaceTexture may still be null here, and then only the aspect ratio is
                        // applied.
                        it.surfaceTexture?.setDefaultBufferSize(previewSize!!.width, previewSize!!.height)
                        it.setAspectRatio(previewSize!!.width, previewSize!!.height)
                    }

                    // A missing key counts as no flash.
                    hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                    updateTorchButton()

                    // Stops after the first usable camera.
                    return
                }

            } catch (e : CameraAccessException) {
                e.printStackTrace()
            } catch (e : Exception) {
                CommonHelpers.createPopupWithIcon(R.drawable.popup_icon_error).also { popup ->
                    popup.title = getString(R.string.error_title_general)
                    popup.message = getString(R.string.error_message_general)
                    popup.primaryButton = getString(R.string.ok)
                    popup.secondaryButton = ""
                    popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "Error")
                }
            }
        }


        /**
         * A Runnable that turns one JPEG Image into a crop. It decodes the JPEG, rotates it
         * upright, scales frameRect from camRect's coordinates to the bitmap and cuts that region
         * out. The finally block closes the image and recycles the decoded and rotated bitmaps.
         * Only the crop reaches the listener, and only when it fits inside the bitmap.
         */
        class ImageHandler(
            private val image: Image,
            private val orientation: Int,
            private val camRect: com.galrevik.dahadaha.views.Rect,
            private val frameRect: com.galrevik.dahadaha.views.Rect,
            private val listener: ImageHandler.CropListener
        ) : Runnable {
            interface CropListener {
                fun onCaptureCropped(cropped: Bitmap)
            }

            override fun run() {
                var originalBmp : Bitmap? = null
                var rotatedBmp : Bitmap? = null


                try {
                    // Plane 0 of a JPEG image holds the whole compressed file.
                    val buffer: ByteBuffer = image.planes[0].buffer
                    val bytes = ByteArray(buffer.remaining())
                    buffer.get(bytes)
                    originalBmp = bytes.let {
                        BitmapFactory.decodeByteArray(it, 0, bytes.size)
                    }

                    // Orientation 0 rotates by 90, 180 by 270, 270 by 180, and any other value by
                    // 0. After that, a landscape bitmap is set to 90 whatever the orientation.
                    var rotateDegrees = 0

                    if (orientation == 0) {
                        rotateDegrees = 90
                    }
                    if (orientation == 180) {
                        rotateDegrees = 270
                    }
                    if (orientation == 270) {
                        rotateDegrees = 180
                    }

                    if (originalBmp.width > originalBmp.height) {
                        rotateDegrees = 90
                    }

                    rotatedBmp = if (rotateDegrees != 0) {
                        val matrix = Matrix().also {
                            it.setRotate(
                                rotateDegrees.toFloat(),
                                originalBmp.width.toFloat() / 2,
                                originalBmp.height.toFloat() / 2
                            )
                        }
                        // Rotating about the centre with createBitmap yields a bitmap with width
                        // and height exchanged for 90 and 270, with filtering on.
                        Bitmap.createBitmap(
                            originalBmp,
                            0,
                            0,
                            originalBmp.width,
                            originalBmp.height,
                            matrix,
                            true
                        )
                    } else {
                        originalBmp
                    }


                    // Scales from preview-view pixels to bitmap pixels. A 1080x1920 bitmap under a
                    // 1080x2000 view gives factors 1.0 and 0.96. A frame at left 100, top 300,
                    // 880x1200 then becomes left 100, top 288, 880x1152, which ends at 980 and
                    // 1440 and fits.
                    val factorX = (rotatedBmp!!.width.toFloat() / camRect.width.toFloat())
                    val factorY = (rotatedBmp!!.height.toFloat() / camRect.height.toFloat())

                    val rectLeft = (frameRect.left.toFloat() * factorX).roundToInt()
                    val rectTop = (frameRect.top.toFloat() * factorY).roundToInt()
                    val rectWidth = (frameRect.width.toFloat() * factorX).roundToInt()
                    val rectHeight = (frameRect.height.toFloat() * factorY).roundToInt()


                    // A crop reaching past the right or bottom edge yields null; the listener is
                    // then not called and no crop screen opens.
                    val cropped : Bitmap? = if ((rectLeft + rectWidth <= rotatedBmp!!.width) && (rectTop + rectHeight <= rotatedBmp!!.height)) {
                        Bitmap.createBitmap(rotatedBmp!!, rectLeft, rectTop, rectWidth, rectHeight)
                    } else {
                        null
                    }


                    cropped?.also {
                        listener.onCaptureCropped(it)
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    // Closing the image frees the reader's single slot for the next still.
                    image.close()
                    rotatedBmp?.recycle()
                    originalBmp?.recycle()
                }
            }
        }

        /**
         * Compares two sizes by how close their aspect ratios are to the given ratio.
         */
        class CompareSizesByRatio(private val ratio: Double): Comparator<Size> {
            /**
             * Positive when lhs is nearer the ratio, so Collections.max returns the nearest size.
             * The ratio tested is width over height.
             */
            override fun compare(lhs: Size, rhs: Size): Int {
                val ratioLHS = abs(lhs.width.toDouble() / lhs.height - ratio)
                val ratioRHS = abs(rhs.width.toDouble() / rhs.height - ratio)

                return (ratioRHS - ratioLHS).compareTo(0)
            }
        }
    }



    /**
     * Shows currentCapture for adjustment. The next and previous buttons go to
     * CropFragmentClickListener with codes 0 and 1.
     */
    class CropFragment : Fragment() {
        companion object {
            fun newInstance(): CropFragment {
                return CropFragment()
            }
        }

        fun getReceiptActivity() : ReceiptCaptureActivity {
            return (activity as ReceiptCaptureActivity)
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_receipt_crop, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            view.findViewById<Button>(R.id.receiptCrop_nextButton).setOnClickListener(
                CropFragmentClickListener(0, this)
            )
            view.findViewById<Button>(R.id.receiptCrop_prevButton).setOnClickListener(
                CropFragmentClickListener(1, this)
            )

            view.findViewById<CompCropperView>(R.id.receiptCrop_cropperView).setRegion()

            (activity as ReceiptCaptureActivity).handleCropStep()
        }

        fun hidePreviewView() {
            requireView().findViewById<CompPreviewView>(R.id.receiptCrop_previewView).visibility = View.GONE
        }

        fun showCropView(image : Bitmap) {
            requireView().findViewById<CompCropperView>(R.id.receiptCrop_cropperView).setImageBitmap(image)
        }

        fun showPreviewView(image : Bitmap, position : Int, color : Int) {
            requireView().findViewById<CompPreviewView>(R.id.receiptCrop_previewView).showView(image, position, color)
        }
    }



    /**
     * Review and upload screen. It lays out the accepted pages, logs a screen view, and sends the
     * pages once an upload is confirmed.
     */
    class PostFragment : Fragment() {
        companion object {
            fun newInstance(): PostFragment {
                return PostFragment()
            }
        }

        fun getReceiptActivity() : ReceiptCaptureActivity {
            return (activity as ReceiptCaptureActivity)
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_receipt_post, container, false)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)


            ((activity) as BaseActivity).apply {
                firebaseAnalytics.logEvent(
                    FirebaseAnalytics.Event.SCREEN_VIEW,
                    CommonHelpers.bundleWithTwoStrings(
                        FirebaseAnalytics.Param.SCREEN_NAME,
                        "scan_verification",
                        FirebaseAnalytics.Param.SCREEN_CLASS,
                        "scan_screen"
                    )
                )
            }

            view.findViewById<Button>(R.id.receiptPost_backButton).also {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Matches the system back key on this screen, which also calls
                        // onPostCancelled.
                        getReceiptActivity().onPostCancelled()
                    }
                })
            }

            view.findViewById<Button>(R.id.receiptPost_loadButton).also {
                it.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        Popup().also { popup ->
                            popup.iconId = R.drawable.popup_icon_info
                            popup.title = ""
                            popup.message = getString(R.string.receipt_upload_message)
                            popup.primaryButton = getString(R.string.receipt_upload_primary)
                            // The upload starts only from the popup's primary button; the
                            // secondary button leaves everything as it was.
                            popup.primaryButtonListener = {
                                upload()
                            }
                            popup.secondaryButton = getString(R.string.receipt_upload_secondary)
                            popup.analyticsScreenName = "scan_verification"
                            popup.analyticsScreenClassOverride = "scan_widget"

                            popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "ConfirmUpload")
                        }
                    }
                })
            }

            getReceiptActivity().let {
                val images = it.capturedImages

                // A single page goes to the one capture view. View.post defers the work to a later
                // pass of the main loop, after the view has been attached and laid out.
                if (images.size == 1) {
                    (requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView)).also {
                        it.post(PostFragmentShowImageRunnable(images, this@PostFragment))
                    }
                } else {
                    // Counts a fling as horizontal when its vertical drift stays under 100 px, in
                    // either direction.
                    val gestureDetector = GestureDetector(
                        requireContext(),
                        object : GestureDetector.OnGestureListener {
                            override fun onDown(e: MotionEvent?): Boolean {
                                return false
                            }

                            override fun onShowPress(e: MotionEvent?) {
                            }

                            override fun onSingleTapUp(e: MotionEvent?): Boolean {
                                return false
                            }

                            override fun onScroll(
                                e1: MotionEvent?,
                                e2: MotionEvent?,
                                distanceX: Float,
                                distanceY: Float
                            ): Boolean {
                                return false
                            }

                            override fun onLongPress(e: MotionEvent?) {

                            }

                            override fun onFling(
                                e1: MotionEvent?,
                                e2: MotionEvent?,
                                velocityX: Float,
                                velocityY: Float
                            ): Boolean {
                                if (e1 != null && e2 != null && e1.x - e2.x > 0 && abs(e1.y - e2.y) < 100) {
                                    return true
                                }
                                if (e1 != null && e2 != null && e1.x - e2.x < 0 && abs(e1.y - e2.y) < 100) {
                                    return true
                                }
                                return false
                            }

                        })

                    requireView().findViewById<NestedScrollView>(R.id.receiptPost_scrollView)
                        .setOnTouchListener(object : View.OnTouchListener {
                            override fun onTouch(view: View, event: MotionEvent): Boolean {
                                // The touch listener returns false, so the scroll view still
                                // receives every event and scrolls as usual.
                                gestureDetector.onTouchEvent(event)
                                return false
                            }

                        })
                    requireView().findViewById<NestedScrollView>(R.id.receiptPost_scrollView).visibility =
                        View.VISIBLE

                    // Views 3 and 4 start hidden, and showCaptureViews still posts to them for a
                    // third and fourth page.
                    requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_3).visibility = View.GONE
                    requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_4).visibility = View.GONE

                    showCaptureViews(images, 0.32F)
                }
            }

        }

        /**
         * Positions 0 to 3 go to capture views 1 to 4, each through a posted runnable. A fifth
         * page would have no view and is skipped.
         */
        fun showCaptureViews(images : MutableList<Bitmap>, previewRatio : Float) {
           images.forEachIndexed { position, image ->
               when (position) {
                   0 -> {
                       (requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_1)).also {
                           it.post(PostFragmentZoomRunnable(0, previewRatio, image, this@PostFragment))
                       }
                   }
                   1 -> {
                       (requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_2)).also {
                           it.post(PostFragmentZoomRunnable(1, previewRatio, image, this@PostFragment))
                       }
                   }
                   2 -> {
                       (requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_3)).also {
                           it.post(PostFragmentZoomRunnable(2, previewRatio, image, this@PostFragment))
                       }
                   }
                   3 -> {
                       (requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_4)).also {
                           it.post(PostFragmentZoomRunnable(3, previewRatio, image, this@PostFragment))
                       }
                   }
               }
            }
        }


        /**
         * Shows a loading popup, shrinks large pages, adds the form fields, writes each page to
         * the cache directory and enqueues one multipart request. UploadCallback receives the
         * popup and the shrunk images.
         */
        private fun upload() {

            val popup = PopupLoading()

            popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "PopupLoading")

            var images : MutableList<Bitmap> = getReceiptActivity().capturedImages
                .map { original ->
                    val maxBytes : Int = 1000000

                    var uploadable : Bitmap? = original

                    val area : Int = (original.width * original.height)

                    try {
                        // maxBytes / area is integer division. For 600x800 (480,000) it gives 2,
                        // so the quality is 200 and the page is not recompressed. Any area over
                        // 1,000,000 gives 0, which is then raised to the floor of 20.
                        var percent : Int =  ceil(((maxBytes / area ) * 100).toDouble()).toInt()
                            .let {
                                if (it < 20) {
                                    20
                                } else {
                                    it
                                }
                            }

                        // At or below 100, the page is re-encoded as JPEG at that quality and
                        // decoded back, which keeps its pixel size but loses detail. Above
                        // 6,000,000 pixels, such as 3000x4000, the quality drops to 10.
                        if (percent <= 100) {
                            if (area > (maxBytes * 6)) {
                                // Just remove a little extra if larger image
                                percent -= 10
                            }

                            val stream = ByteArrayOutputStream().also {
                                original.compress(Bitmap.CompressFormat.JPEG, percent, it)
                            }
                            uploadable = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.toByteArray().size)
                        }

                    } catch (o : OutOfMemoryError) {
                        // Running out of memory keeps the page as it was.
                        o.printStackTrace()
                        uploadable = original
                    }

                    uploadable!!
                }.toMutableList()

            val params: MutableMap<String, RequestBody> = HashMap()
            // Each text field goes as its own part with the type multipart/form-data.
            params["PromotionID"] = App.currentApp.getReceiptPromotionID().toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
            params["CDSUUID"] = App.currentApp.webViewCDSUUID!!.toRequestBody("multipart/form-data".toMediaTypeOrNull())
            params["OS"] = "Android".toRequestBody("multipart/form-data".toMediaTypeOrNull())

            val displaySize = Point()

            activity?.windowManager?.defaultDisplay?.getRealSize(displaySize)

            params["DeviceHeight"] = displaySize.y.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())
            params["DeviceWidth"] = displaySize.x.toString().toRequestBody("multipart/form-data".toMediaTypeOrNull())

            params["Brand"] = Build.BRAND.toRequestBody("multipart/form-data".toMediaTypeOrNull())
            params["Model"] = Build.MODEL.toRequestBody("multipart/form-data".toMediaTypeOrNull())

            params["AppVersion"] = "1.1.11".toRequestBody("multipart/form-data".toMediaTypeOrNull())


            val parts: MutableList<MultipartBody.Part> = ArrayList()
            // Pages under 1,000,000 pixels are saved as PNG and larger ones as JPEG at quality
            // 100. For example, 800x1200 = 960,000 pixels at index 1 becomes image_1.png. The
            // recompression above keeps pixel counts, so it never changes this choice.
            images.forEachIndexed { index, bitmap ->
                val fileName =
                    "image_$index.${if (((bitmap.width * bitmap.height) < 1000000)) "png" else "jpg"}"
                // The name depends only on the index and the format, so each upload reuses and
                // overwrites the same cache files.
                val file = File(requireContext().cacheDir, fileName)

                file.createNewFile()
                var compressFormat = Bitmap.CompressFormat.JPEG
                if ((bitmap.height * bitmap.width) < 1000000) {
                    compressFormat = Bitmap.CompressFormat.PNG
                }

                val bos = ByteArrayOutputStream()
                bitmap.compress(compressFormat, 100, bos)
                val bitmapData = bos.toByteArray()


                var fos : FileOutputStream? = null
                try {
                    fos = FileOutputStream(file)
                } catch (e : FileNotFoundException) {
                    e.printStackTrace()
                }


                try {
                    fos?.write(bitmapData)
                    fos?.flush()
                    fos?.close()
                } catch (e : IOException) {
                    e.printStackTrace()
                }


                // MultipartBody.Part is used to send also the actual file name
                val requestImageFile = file.asRequestBody("image/*".toMediaTypeOrNull())

                // Every page goes under the same form name, ReceiptImage, each with its own file
                // name.
                val part =
                    MultipartBody.Part.createFormData("ReceiptImage", fileName, requestImageFile)
                parts.add(part)
            }


            // The request runs asynchronously; the loading popup stays up and is handed to
            // UploadCallback.
            ApiClient.shared.uploadReceipt(params, parts.toTypedArray()).enqueue(
                UploadCallback(
                    this,
                    popup,
                    images
                )
            )

        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Runtime.gc only asks the VM to collect; the VM may do nothing.
        Runtime.getRuntime().gc()
    }


    /**
     * On an even step, a tap starts a capture. On an odd step, it only advances to the next page's
     * capture, so each page is captured and then confirmed with a second tap. Step 7, which shows
     * the fourth page, takes no more taps.
     */
    fun onCaptureTapped() {
        if (step != 7) {
            if ((step % 2) == 0) {
                getCurrentFragment().also {
                    (it as? CaptureFragment)?.capturePicture()
                }
            } else {
                step+=1
                navigatingBack = false
                refreshStep()
            }
        }
    }

    /**
     * The container holds whichever screen is on top of the back stack.
     */
    private fun getCurrentFragment() : Fragment? {
        return supportFragmentManager.findFragmentById(R.id.receiptCapture_container)
    }

    /**
     * Stores the crop as the newest page. In multi-page mode it moves from the even capture step
     * to the odd step that shows the page, for example 2 to 3. popBackStack returns to the camera
     * screen, whose rebuilt view calls refreshStep.
     */
    fun onCropped(cropped : Bitmap) {
        capturedImages.add(cropped)
        if (!singlePageMode) {
            step += 1
        }

        // popBackStack is queued rather than immediate, and showPostStep's commit is queued after
        // it, so the review screen ends up on top of the camera screen.
        supportFragmentManager.popBackStack()

        if (step == 0 && singlePageMode) {
            showPostStep()
        }
    }

    /**
     * Stores the new crop and pushes the crop screen onto the back stack, so popping it returns to
     * the camera screen. Being replaced pauses the camera screen, which closes the camera.
     */
    fun onCaptureCropped(captured : Bitmap) {
        currentCapture = captured

        supportFragmentManager.apply {
            beginTransaction().apply {
                replace(
                    R.id.receiptCapture_container,
                    CropFragment.newInstance()
                ).addToBackStack(null)
            }.commit()
        }

    }

    /**
     * Going back from the crop screen changes neither the step nor the pages. The flag stops
     * refreshStep from animating or logging when the camera screen returns.
     */
    fun onCropCancelled() {
        navigatingBack = true
        supportFragmentManager.popBackStack()
    }

    /**
     * In single-page mode the review shows only the page just added, so that page is removed
     * before going back to the camera. In multi-page mode the pages and the step stay as they are.
     */
    fun onPostCancelled() {
        if (singlePageMode) {
            if (capturedImages.size > 0) {
                capturedImages.removeAt(capturedImages.size - 1)
            }
        }
        supportFragmentManager.popBackStack()
    }

    /**
     * The flag is set now so that the camera screen, when it later returns from this screen,
     * refreshes without animation or a page-view event.
     */
    fun showPostStep() {
        navigatingBack = true

        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.receiptCapture_container,
                PostFragment.newInstance()
            ).addToBackStack(null)
        }.commit()
    }

    /**
     * Drops the newest page in either mode. In multi-page mode it also steps back so the remaining
     * pages match the step: from 3 with two pages to 2 with one, from 4 with two pages to 2 with
     * one, and from 1 or 2 to 0. Single-page mode only drops the page.
     */
    fun handlePrevStep() {
        if (capturedImages.isNotEmpty()) {
            capturedImages.removeAt(capturedImages.size - 1)
        }
        if (!singlePageMode) {
            if (step != 0) {
                // Even steps go back a whole page, odd steps only the preview
                step -= if (step % 2 == 0) 2 else 1
            }
            navigatingBack = true
            refreshStep()
        }
    }

    /**
     * Fills the crop screen with the image being cropped. From the second page on, it also shows
     * the previous page in a preview with position 1 to 3 and that page's colour, while step 0
     * hides the preview. It does nothing unless the crop screen is on top.
     */
    private fun handleCropStep() {
        getCurrentFragment().also {
            (it as? CropFragment)?.apply {
                currentCapture?.also { current ->
                    showCropView(current)
                }
                // Crops only happen on even steps, so odd steps need no case here.
                when (step) {
                    0 -> {
                        hidePreviewView()
                    }
                    2 -> {
                        showPreviewView(capturedImages.last(), 1, ContextCompat.getColor(this@ReceiptCaptureActivity, R.color.appRed))
                    }
                    4 -> {
                        showPreviewView(capturedImages.last(), 2, ContextCompat.getColor(this@ReceiptCaptureActivity, R.color.appOrange))
                    }
                    6 -> {
                        showPreviewView(capturedImages.last(), 3, ContextCompat.getColor(this@ReceiptCaptureActivity, R.color.appGreen))
                    }
                }
            }
        }

    }


    /**
     * Applies the current step to the camera screen if it is on top: the button and tint through
     * updateViews, then the page overlays. Odd steps show the newest page: step 1 as a crop view,
     * and steps 3, 5 and 7 together with the page before it at index size - 2. Steps 2, 4 and 6
     * show the newest page as a preview whose position equals the page count. Any other step hides
     * the overlays.
     */
    fun refreshStep() {

        getCurrentFragment().also { fragment ->

            (fragment as? CaptureFragment)?.also {

                it.updateViews(step)

                when (step) {

                    1 -> {
                        it.showCropped(capturedImages.last())
                    }
                    2 -> {

                        if (navigatingBack) {
                            it.hideCropView()
                        }


                        // Animates and logs the page view only on a forward move; going back hides
                        // the crop view first.
                        it.showPreviewView(capturedImages.last(), capturedImages.size, R.color.appRed, !navigatingBack)

                        if (!navigatingBack) {

                            firebaseAnalytics.logEvent(
                                FirebaseAnalytics.Event.SCREEN_VIEW,
                                CommonHelpers.bundleWithTwoStrings(
                                    FirebaseAnalytics.Param.SCREEN_NAME,
                                    "scan_start",
                                    FirebaseAnalytics.Param.SCREEN_CLASS,
                                    "scan_page_2"
                                )
                            )

                        }

                        // Cleared here so that later refreshes count as forward unless a back
                        // action sets the flag again.
                        navigatingBack = false
                    }
                    3 -> {

                        // Needs at least two pages. Step 3 holds two, so it shows page 2 over page
                        // 1 with position 1.
                        it.showOverlayViews(
                            capturedImages.last(),
                            capturedImages[capturedImages.size - 2],
                            capturedImages.size - 1,
                            R.color.appRed
                        )

                    }
                    4 -> {

                        if (navigatingBack) {
                            it.hideCropView()
                        }


                        it.showPreviewView(capturedImages.last(), capturedImages.size, R.color.appOrange, !navigatingBack)

                        if (!navigatingBack) {

                            firebaseAnalytics.logEvent(
                                FirebaseAnalytics.Event.SCREEN_VIEW,
                                CommonHelpers.bundleWithTwoStrings(
                                    FirebaseAnalytics.Param.SCREEN_NAME,
                                    "scan_start",
                                    FirebaseAnalytics.Param.SCREEN_CLASS,
                                    "scan_page_3"
                                )
                            )

                        }

                        navigatingBack = false
                    }
                    5 -> {

                        it.showOverlayViews(
                            capturedImages.last(),
                            capturedImages[capturedImages.size - 2],
                            capturedImages.size - 1,
                            R.color.appOrange
                        )

                    }
                    6 -> {

                        if (navigatingBack) {
                            it.hideCropView()
                        }


                        it.showPreviewView(capturedImages.last(), capturedImages.size, R.color.appGreen, !navigatingBack)

                        if (!navigatingBack) {

                            firebaseAnalytics.logEvent(
                                FirebaseAnalytics.Event.SCREEN_VIEW,
                                CommonHelpers.bundleWithTwoStrings(
                                    FirebaseAnalytics.Param.SCREEN_NAME,
                                    "scan_start",
                                    FirebaseAnalytics.Param.SCREEN_CLASS,
                                    "scan_page_4"
                                )
                            )

                        }

                        navigatingBack = false
                    }
                    7 -> {

                        it.showOverlayViews(
                            capturedImages.last(),
                            capturedImages[capturedImages.size - 2],
                            capturedImages.size - 1,
                            R.color.appGreen
                        )

                    }
                    else -> {
                        it.hideOverlayViews()
                    }
                }

            }
        }
    }



    /**
     * A count of 1 means only the capture screen from onCreate remains. Popping it would leave an
     * empty container, so the activity finishes with result 2. The post screen goes back as its
     * own back button does.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 1) {
            setResult(App.RESULT_CODE_BACK_MODE)
            finish()
        }
        if (getCurrentFragment() is PostFragment) {
            onPostCancelled()
            return
        }
        super.onBackPressed()
    }

    /**
     * Finishes with the same result code as backing out of the first screen.
     */
    fun closeButtonIsTapped(view : View) {
        setResult(App.RESULT_CODE_BACK_MODE)
        finish()
    }

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_receipt_capture)
        // The camera screen is also added to the back stack, which makes it entry 1; onBackPressed
        // uses that count to recognise the first screen.
        supportFragmentManager.beginTransaction().apply {
            replace(
                R.id.receiptCapture_container,
                CaptureFragment.newInstance()
            ).addToBackStack("CaptureFragment")
        }.commit()

        firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            CommonHelpers.bundleWithTwoStrings(
                FirebaseAnalytics.Param.SCREEN_NAME,
                "scan_start",
                FirebaseAnalytics.Param.SCREEN_CLASS,
                "scan_screen"
            )
        )

        firebaseAnalytics.logEvent("scan_start", Bundle())
    }
}
