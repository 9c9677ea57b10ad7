/*
 * The phone's back camera, for runs of the app in Robolectric. Robolectric's camera shadows
 * (ShadowCameraManager, ShadowCameraDeviceImpl, ShadowCameraCaptureSessionImpl) open a device and
 * configure a session but deliver no capture results and no images, and a TextureView there never
 * gets the SurfaceTexture a device's renderer gives it at its first draw. This stands in for those
 * parts of the device, so the app's own preview, capture, crop and upload code runs unchanged:
 * - install() adds a back camera to the CameraManager: autofocus, a torch, JPEG stills, a sensor
 *   turned 90 degrees, results in two parts (3A states first, as many devices report them).
 * - CameraTextureView makes an attached, laid-out TextureView's SurfaceTexture and tells its
 *   listener, as the first draw does on a device; size changes and detaching go on as the
 *   framework has them.
 * - CameraSession answers each capture request on the given handler (or the calling thread's
 *   looper): started, the partial and the total result with the autofocus and exposure states the
 *   request leads to, and for a request aimed at an ImageReader a JPEG still of the scene, taken
 *   as the sensor sees it (the scene turned a quarter to the left).
 * - CameraImageReader / CameraImage: the ImageReader side (Robolectric's own buffer counting) that
 *   hands out each still as the one plane of a JPEG Image.
 * - CameraDevice: a session made without a handler calls back on the calling thread's looper;
 *   configures = false makes the configuration fail, disconnected = true refuses the session,
 *   autofocus = false leaves out the AF state.
 * A test (and AppHost) names the five shadows in @Config(shadows = [...]) and calls install() before
 * opening the camera screen. The preview shows no frames.
 */
package stubs.host

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import android.view.TextureView
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object Camera {

    /** The stream format of JPEG stills (HAL_PIXEL_FORMAT_BLOB), as stream configurations name it. */
    private const val BLOB = 0x21

    /** False: a fixed-focus camera, whose results carry no autofocus state. */
    @Volatile var autofocus = true

    /** False: the device can't stream to the session's outputs, and its configuration fails. */
    @Volatile var configures = true

    /** True: the device is gone (taken by another app) by the time a session is made. */
    @Volatile var disconnected = false

    /** The JPEG stills taken, in order. */
    val stills: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())

    private val readers = Collections.synchronizedMap(WeakHashMap<Surface, ImageReader>())
    private val pending = Collections.synchronizedMap(WeakHashMap<ImageReader, ConcurrentLinkedQueue<ByteArray>>())

    fun install(context: Context) {
        autofocus = true
        configures = true
        disconnected = false
        stills.clear()
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.REQUEST_PARTIAL_RESULT_COUNT, 2)
            set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(BLOB, Size(4032, 3024)).addOutputSize(BLOB, Size(1920, 1080))
                .addOutputSize(Size(1920, 1080)).addOutputSize(Size(1440, 1080))
                .addOutputSize(Size(960, 720)).addOutputSize(Size(640, 480)).build())
        }
        Shadow.extract<ShadowCameraManager>(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /** A still for the reader: the scene, as the sensor sees it, at the reader's size. */
    internal fun shoot(reader: ImageReader) {
        val w = reader.width
        val h = reader.height
        val sensor = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        sensor.createGraphics().apply {
            translate(0, h)
            rotate(-Math.PI / 2)
            scene(this, h, w)
            dispose()
        }
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(sensor, "jpg", it) }.toByteArray()
        stills += jpeg
        pending.getOrPut(reader) { ConcurrentLinkedQueue() }.add(jpeg)
        // The reader's surface counts the buffer and tells the reader's listener.
        reader.surface.let { it.unlockCanvasAndPost(it.lockCanvas(null)) }
    }

    /** A receipt on a dark table, upright for a phone held in portrait (width x height). */
    private fun scene(g: java.awt.Graphics2D, width: Int, height: Int) {
        g.color = Color(60, 52, 44)
        g.fillRect(0, 0, width, height)
        val left = width / 5
        val top = height / 8
        val right = width - left
        val bottom = height - height / 6
        g.color = Color.WHITE
        g.fillRect(left, top, right - left, bottom - top)
        g.color = Color(40, 40, 40)
        val line = (bottom - top) / 24
        for (i in 2 until 22 step 2) g.fillRect(left + line, top + i * line, (right - left) * (if (i % 4 == 0) 5 else 8) / 10 - line, line / 2 + 1)
    }

    /** How many of the camera devices the app opened are not closed. */
    fun openDevices(): Int {
        val devices: Set<CameraDeviceImpl> = ReflectionHelpers.getStaticField(ShadowCameraManager::class.java, "createdCameras")
        return synchronized(devices) { devices.count { !ReflectionHelpers.getField<Boolean>(Shadow.extract(it), "closed") } }
    }

    internal fun readerOf(surface: Surface) = readers[surface]
    internal fun register(surface: Surface, reader: ImageReader) { readers[surface] = reader }
    internal fun nextStill(reader: ImageReader): ByteArray? = pending[reader]?.poll()
}

/**
 * Sessions made without a handler call back on the calling thread's looper, as on a device; a
 * device that can't stream to the outputs reports the configuration failed, and one that is gone
 * refuses with CameraAccessException.
 */
@Implements(value = CameraDeviceImpl::class, isInAndroidSdk = false)
class CameraDevice : ShadowCameraDeviceImpl() {

    @Implementation
    override fun createCaptureSession(outputs: List<Surface>?, callback: CameraCaptureSession.StateCallback, handler: Handler?) {
        if (Camera.disconnected) throw CameraAccessException(CameraAccessException.CAMERA_DISCONNECTED)
        val h = handler ?: Handler(Looper.myLooper()!!)
        if (Camera.configures) super.createCaptureSession(outputs, callback, h)
        else h.post { callback.onConfigureFailed(Shadow.newInstanceOf(CameraCaptureSessionImpl::class.java)) }
    }
}

/** The device's answers to the capture requests of a session. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class CameraSession : ShadowCameraCaptureSessionImpl() {

    @RealObject private lateinit var session: CameraCaptureSessionImpl
    private var focusLocked = false
    private var frame = 0L

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest?, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int = (++frame).toInt()

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        when (request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
            CameraMetadata.CONTROL_AF_TRIGGER_START -> focusLocked = true
            CameraMetadata.CONTROL_AF_TRIGGER_CANCEL -> focusLocked = false
        }
        val result = org.robolectric.shadows.TotalCaptureResultBuilder.newBuilder().apply {
            if (Camera.autofocus) set(CaptureResult.CONTROL_AF_STATE,
                if (focusLocked) CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED else CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
            set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
        }.build()
        val n = ++frame
        val readers = request.targets.mapNotNull { Camera.readerOf(it) }
        (handler ?: Handler(Looper.myLooper()!!)).post {
            callback?.onCaptureStarted(session, request, n, n)
            callback?.onCaptureProgressed(session, request, result)
            readers.forEach { Camera.shoot(it) }
            callback?.onCaptureCompleted(session, request, result)
        }
        return n.toInt()
    }

    @Implementation
    protected fun stopRepeating() {}

    @Implementation
    protected fun abortCaptures() {}
}

/** The reader's surface, known to the camera as a target of its requests. */
@Implements(ImageReader::class)
class CameraImageReader : ShadowImageReader() {

    @RealObject private lateinit var reader: ImageReader

    @Implementation
    override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { Camera.register(it, reader) }
}

/** An image the reader hands out: one plane holding the still's JPEG bytes. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class CameraImage : ShadowImageReader.ShadowSurfaceImage() {

    @RealObject private lateinit var image: Any
    private var planes: Array<Image.Plane>? = null

    @Implementation
    protected fun getPlanes(): Array<Image.Plane> {
        val reader: ImageReader = ReflectionHelpers.getField(image, "this\$0")
        val plane = planes ?: Camera.nextStill(reader)?.let { bytes ->
            arrayOf<Image.Plane>(object : Image.Plane() {
                override fun getRowStride() = 0
                override fun getPixelStride() = 0
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
            })
        } ?: emptyArray()
        planes = plane
        return plane.clone()
    }
}

/** The SurfaceTexture that a device makes for a TextureView at its first draw. */
@Implements(TextureView::class)
class CameraTextureView : ShadowTextureView() {

    @RealObject private lateinit var view: TextureView

    @Implementation
    protected fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        val texture = view.surfaceTexture
        if (texture == null) {
            view.post { make() }
            return
        }
        texture.setDefaultBufferSize(width, height)
        view.surfaceTextureListener?.onSurfaceTextureSizeChanged(texture, width, height)
    }

    private fun make() {
        if (view.surfaceTexture != null || !view.isAttachedToWindow || view.width <= 0 || view.height <= 0) return
        val texture = SurfaceTexture(false)
        texture.setDefaultBufferSize(view.width, view.height)
        view.setSurfaceTexture(texture)
        view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
    }
}
