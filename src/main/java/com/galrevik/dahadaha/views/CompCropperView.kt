/*
 * Shows an image stretched to fill the padded content area and overlays a movable, resizable crop
 * rectangle with four corner handles. Measurement stores the content size, then setupCropFrame,
 * run on layout or when an image is set, builds the image-to-view matrix, the image's on-screen
 * rect and an initial crop rect, and sets cropReady. Drawing and touch handling do nothing until
 * cropReady is true. Touches move or resize cropRect in view coordinates, always kept inside
 * imageRect. getCroppedBitmap maps that rect back into pixel coordinates of a caller-supplied
 * bitmap.
 */
package com.galrevik.dahadaha.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.galrevik.dahadaha.R

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

class CompCropperView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    AppCompatImageView(context, attrs, defStyle) {

    /**
     * Content-area size (measured size minus padding), set in onMeasure and read by every
     * setupCropFrame call.
     */
    var viewWidth = 0
    var viewHeight = 0

    /**
     * Per-axis factors that stretch the image to exactly fill the content area, so the aspect
     * ratio is not preserved.
     */
    private var scaleX = 1.0f
    private var scaleY = 1.0f
    /**
     * Intrinsic drawable size, falling back to the content size when the drawable reports none.
     */
    var imageWidth = 0.0F
    var imageHeight = 0.0F
    /**
     * Guards onDraw and onTouchEvent; cleared whenever a new image is set and raised only at the
     * end of setupCropFrame.
     */
    var cropReady = false

    /**
     * Both rects are in view pixels; cropRect must stay inside imageRect, which the touch handlers
     * and clampCropRect enforce.
     */
    private var cropRect: RectF? = null
    private var imageRect: RectF? = null

    /**
     * Pointer position from the previous event, so each ACTION_MOVE applies only the increment
     * since the last one.
     */
    var touchX = 0f
    var touchY = 0f

    /**
     * Centre of the content area in view coordinates; the matrix scales around this point.
     */
    private var center = PointF()

    private var touchRegion = TouchRegion.OUT_OF_BOUNDS
    /**
     * Which part of the frame the current gesture grabbed, chosen on ACTION_DOWN and reset on
     * ACTION_UP or ACTION_CANCEL.
     */
    private enum class TouchRegion {
        OUT_OF_BOUNDS,  // 기타
        CENTER,         // 중심
        LEFT_TOP,       // 좌상단
        RIGHT_TOP,      // 우상단
        LEFT_BOTTOM,    // 좌하단
        RIGHT_BOTTOM    // 우하단
    }

    /**
     * Extra touch radius in raw pixels, not scaled by density, added to handleRadius for corner
     * hit tests.
     */
    private val handleHitSlop = 50
    private val handleRadius: Int
    /**
     * Smallest allowed crop width and height, 48dp; corner drags push an edge back out to keep
     * this size.
     */
    private val minCropSize: Float
    private val strokeWidth: Float

    private val borderPaint: Paint
    private val shadePaint: Paint
    private val bitmapPaint: Paint
    private val matrix= Matrix()

    /**
     * Returns null when the drawable is absent or is not a BitmapDrawable, and onDraw then draws
     * nothing.
     */
    private fun getBitmap() = drawable?.let { (it as? BitmapDrawable)?.bitmap }
    private fun getDensity() = resources.displayMetrics.density
    /**
     * Both size helpers assert that cropRect exists, so they are valid only after setupCropFrame
     * has run.
     */
    private fun getFrameW() = cropRect!!.right - cropRect!!.left
    private fun getFrameH() = cropRect!!.bottom - cropRect!!.top

    private var accentColor = 0

    init {
        val density = getDensity()
        handleRadius = (10 * density).toInt()
        minCropSize = 48 * density
        strokeWidth = density * 2.0f
        borderPaint = Paint()
        shadePaint = Paint()
        bitmapPaint = Paint().apply { isFilterBitmap = true }
        accentColor = ContextCompat.getColor(context, R.color.appGreen)
    }

    /**
     * w and h are the content size; zero means the view has not been measured yet, for example
     * when a drawable is set during construction, and the frame is built later from onLayout.
     */
    fun setupCropFrame(w: Int, h: Int) {
        if (w == 0 || h == 0) return
        setCenter(PointF(w * 0.5f + paddingLeft, h * 0.5f + paddingTop))
        imageWidth = drawable.intrinsicWidth.toFloat()
        imageHeight = drawable.intrinsicHeight.toFloat()
        if (imageWidth <= 0f) imageWidth = w.toFloat()
        if (imageHeight <= 0f) imageHeight = h.toFloat()
        // Example: a 1000x500 image in an 800x600 content area gives scaleX 0.8 and scaleY 1.2.
        scaleX = w / imageWidth
        scaleY = h / imageHeight
        updateMatrix()
        // Maps the image bounds through the matrix, giving the full padded content area in view
        // coordinates.
        imageRect = RectF(0f, 0f, imageWidth, imageHeight).apply {
            matrix.mapRect(this)
        }

        val imageRectW = imageRect!!.width()
        val imageRectH = imageRect!!.height()
        val imageRatio = imageRect!!.width() / imageRect!!.height()
        val croppingRatio = imageRectW / imageRectH   // 1:1 면 1

        var left = imageRect!!.left
        var top = imageRect!!.top
        var right = imageRect!!.right
        var bottom = imageRect!!.bottom

        // 사진 비율에 따라 크롭 범위를 정한다(cropRect)
        // 1. 가로사진
        if(croppingRatio < imageRatio) {
            // Horizontal branch: recentres the width on the image rect's midpoint.
            val center = (right + left) * 0.5f
            val halfW = ((imageRect!!.height()) * croppingRatio) * 0.5f
            right = center + halfW
            left = center - halfW
        }
        // 2. 세로사진
        else if(croppingRatio >= imageRatio){
            // Vertical branch: recentres the height; with croppingRatio taken from the same rect,
            // halfH equals half the rect's height, so top and bottom keep their values.
            val center = (bottom + top) * 0.5f
            val halfH = ((imageRect!!.width()) / croppingRatio) * 0.5f
            bottom = center + halfH
            top = center - halfH
        }

        val w1 = right - left
        val h1 = bottom - top

        val centerX = left + w1 / 2
        val centerY = top + h1 / 2
        // 가로, 세로 각각 절반 크기로 형성
        val wNew = w1 * 0.5f
        val hNew = h1 * 0.5f

        // Initial frame is centred at half the width and height of the computed area; for an
        // 800x600 area at padding 0 it spans 200..600 by 150..450.
        cropRect = RectF(centerX - wNew / 2, centerY - hNew/2, centerX + wNew / 2, centerY + hNew/2)
        cropReady = true
        invalidate()
    }

    /**
     * Works on the bitmap passed in rather than the displayed rounded copy, scaling each axis
     * separately, so any bitmap with the image's proportions maps correctly.
     */
    fun getCroppedBitmap(bitmap: Bitmap?): Bitmap? {
        if(bitmap == null) return null
        // A zero-degree rotation, so createBitmap below yields an unrotated full copy, or possibly
        // the source itself.
        val rotateMatrix = Matrix().apply {
            setRotate(0f, (bitmap.width shr 1).toFloat(), (bitmap.height shr 1).toFloat())
        }

        val oriBitmap = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, rotateMatrix, true)

        // Bitmap pixels per view pixel on each axis.
        val scaleX = bitmap.width / imageRect!!.width()
        val scaleY = bitmap.height / imageRect!!.height()
        // Subtracting the image rect's scaled origin makes coordinates relative to the image; e.g.
        // bitmap width 2000, imageRect left 20 and width 800 give scale 2.5, so crop left 220 maps
        // to 220*2.5-50 = 500.
        val clipX = imageRect!!.left * scaleX
        val clipY = imageRect!!.top * scaleY

        val rect = Rect(
            (cropRect!!.left * scaleX - clipX).roundToInt(),
            (cropRect!!.top * scaleY - clipY).roundToInt(),
            (cropRect!!.right * scaleX - clipX).roundToInt(),
            (cropRect!!.bottom * scaleY - clipY).roundToInt()
        ).apply {
            // Keeps the rectangle inside the bitmap so createBitmap below gets an in-range subset
            // even after rounding.
            left = max(this.left, 0)
            top = max(this.top, 0)
            right = min(this.right, bitmap.width.toFloat().roundToInt())
            bottom = min(this.bottom, bitmap.height.toFloat().roundToInt())
        }

        // The intermediate bitmap is recycled only when it is neither the returned crop nor the
        // caller's bitmap, since createBitmap may hand back its source.
        return Bitmap.createBitmap(
            oriBitmap, rect.left, rect.top, rect.width(), rect.height(), null, false)
            .also {bm ->
                // 오리지널 비트맵이 아니라면 비트맵을 cropping한 사이즈에 맞게 새로 생성되기에
                // 처음 생에된 비트맵의 해제를 따로 해 주어야 함
                if(oriBitmap != bm && oriBitmap != bitmap)
                    oriBitmap.recycle()
            }

        // 여기까지가 원본으로 되돌린 사진에 cropping을 하는 절차
        // 화면에 보여진 사진 그대로 cropping하지 않기 때문에
        // scaleX, Y 같이 복잡한 수식 들어감
    }

    /**
     * Compared against minCropSize by the corner-drag handlers after each move.
     */
    fun isFrameWidthTooSmall() = getFrameW() < minCropSize
    fun isFrameHeightTooSmall() = getFrameH() < minCropSize

    private fun setCenter(center: PointF) { this.center = center }

    /**
     * Rebuilt from center, image size and scale on every draw, so changing those fields takes
     * effect on the next frame.
     */
    fun updateMatrix() {
        val px = center.x
        val py = center.y
        matrix.reset()
        // First moves the image so its centre lands on the content centre.
        matrix.setTranslate(px - imageWidth * 0.5f, py - imageHeight * 0.5f)
        // Then scales around that centre, so the image grows or shrinks symmetrically and fills
        // the area exactly.
        matrix.postScale(scaleX, scaleY, px, py)
        matrix.postRotate(0f, px, py)
    }

    /**
     * Moves each edge that lies outside imageRect back onto it, shrinking the frame rather than
     * shifting it, unlike the centre-drag handling.
     */
    fun clampCropRect() {
        val offsetFromImageRectLeft = cropRect!!.left - imageRect!!.left
        val offsetFromImageRectRight = cropRect!!.right - imageRect!!.right
        val offsetFromImageRectTop = cropRect!!.top - imageRect!!.top
        val offsetFromImageRectBottom = cropRect!!.bottom - imageRect!!.bottom

        if(offsetFromImageRectLeft < 0) cropRect!!.left -= offsetFromImageRectLeft
        if(offsetFromImageRectRight > 0) cropRect!!.right -= offsetFromImageRectRight
        if(offsetFromImageRectTop < 0) cropRect!!.top -= offsetFromImageRectTop
        if(offsetFromImageRectBottom > 0) cropRect!!.bottom -= offsetFromImageRectBottom
    }

    /**
     * Draw order is bitmap, shade path, translucent fill, border, then filled and outlined
     * handles, each drawn over the last.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT)
        // Before setupCropFrame nothing is drawn, which keeps the cropRect assertions below from
        // failing.
        if (!cropReady) return
        updateMatrix()
        getBitmap()?.also {
            canvas.drawBitmap(it, matrix, bitmapPaint)

            shadePaint.apply {
                isAntiAlias = true
                isFilterBitmap = true
                color = Color.TRANSPARENT
                style = Paint.Style.FILL
            }
            // The outer rect is rounded outward to whole pixels so the shade covers partial edge
            // pixels of the image.
            val shadePath = Path().apply {
                addRect(
                    RectF(
                        floor(imageRect!!.left.toDouble()).toFloat(),
                        floor(imageRect!!.top.toDouble()).toFloat(),
                        ceil(imageRect!!.right.toDouble()).toFloat(),
                        ceil(imageRect!!.bottom.toDouble()).toFloat()
                    ),
                    Path.Direction.CW
                )
                // Opposite winding to the outer rect makes the crop rect a hole in the path under
                // the default nonzero fill rule.
                addRect(cropRect!!, Path.Direction.CCW)
            }

            canvas.drawPath(shadePath, shadePaint)

            borderPaint.apply {
                isAntiAlias = true
                isFilterBitmap = true
                style = Paint.Style.FILL
                // Alpha 0x26 out of 0xFF, about 15 percent, tints the inside of the frame.
                color = ColorUtils.setAlphaComponent(accentColor, 0x26)
            }
            canvas.drawRect(cropRect!!, borderPaint)

            borderPaint.apply {
                style = Paint.Style.STROKE
                color = accentColor
                strokeWidth = this@CompCropperView.strokeWidth
            }
            canvas.drawRect(cropRect!!, borderPaint)

            // Handles get a semi-transparent fill at alpha 0x99, then the same circles are
            // outlined in the full accent colour.
            borderPaint.apply {
                isAntiAlias = true
                isFilterBitmap = true
                style = Paint.Style.FILL
                color = ColorUtils.setAlphaComponent(accentColor, 0x99)
            }
            canvas.drawCircle(cropRect!!.left, cropRect!!.top, handleRadius.toFloat(), borderPaint)
            canvas.drawCircle(cropRect!!.right, cropRect!!.top, handleRadius.toFloat(), borderPaint)
            canvas.drawCircle(cropRect!!.left, cropRect!!.bottom, handleRadius.toFloat(), borderPaint)
            canvas.drawCircle(cropRect!!.right, cropRect!!.bottom, handleRadius.toFloat(), borderPaint)

            borderPaint.apply {
                color = accentColor
                style = Paint.Style.STROKE
                strokeWidth = this@CompCropperView.strokeWidth
            }
            canvas.drawCircle(cropRect!!.left, cropRect!!.top, handleRadius.toFloat(), borderPaint)
            canvas.drawCircle(cropRect!!.right, cropRect!!.top, handleRadius.toFloat(), borderPaint)
            canvas.drawCircle(cropRect!!.left, cropRect!!.bottom, handleRadius.toFloat(), borderPaint)
            canvas.drawCircle(cropRect!!.right, cropRect!!.bottom, handleRadius.toFloat(), borderPaint)
        }
    }

    override fun onLayout(
        changed: Boolean, left: Int, top: Int, right: Int, bottom: Int
    ) {
        // Rebuilds the frame on every layout pass, so any relayout discards the user's crop rect
        // and restores the initial centred frame.
        if (drawable != null) setupCropFrame(viewWidth, viewHeight)
    }

    /**
     * Takes the spec sizes as given, whatever the measure mode, and stores the content size for
     * later setupCropFrame calls.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        viewWidth = width - paddingLeft - paddingRight
        viewHeight = height - paddingTop - paddingBottom
    }

    /**
     * Consumes every ACTION_DOWN once ready, so later move and up events of the gesture come to
     * this view even when the touch missed the frame.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent) : Boolean {
        if (!cropReady) return false
        when(event.action) {
            MotionEvent.ACTION_DOWN -> {

                invalidate()
                touchX = event.x
                touchY = event.y

                val posX = event.x
                val posY = event.y
                val offsetFromLeft = posX - cropRect!!.left
                val offsetFromTop = posY - cropRect!!.top
                val offsetFromRight = posX - cropRect!!.right
                val offsetFromBottom = posY - cropRect!!.bottom

                // Hit radius is 50 px plus handleRadius; at density 2 that is 50 + 20 = 70 px
                // around each corner.
                val r = (handleHitSlop + handleRadius).toDouble()
                // Corners are tested in order left-top, right-top, left-bottom, right-bottom, so
                // when a small frame makes the hit circles overlap the earlier corner wins.
                when {
                    r.pow(2.0) >= (offsetFromLeft * offsetFromLeft + offsetFromTop * offsetFromTop) -> {
                        touchRegion = TouchRegion.LEFT_TOP
                    }
                    r.pow(2.0) >= (offsetFromRight * offsetFromRight + offsetFromTop * offsetFromTop) -> {
                        touchRegion = TouchRegion.RIGHT_TOP
                    }
                    r.pow(2.0) >= (offsetFromLeft * offsetFromLeft + offsetFromBottom * offsetFromBottom) -> {
                        touchRegion = TouchRegion.LEFT_BOTTOM
                    }
                    r.pow(2.0) >= (offsetFromRight * offsetFromRight + offsetFromBottom * offsetFromBottom) -> {
                        touchRegion = TouchRegion.RIGHT_BOTTOM
                    }
                    // Anywhere inside the frame that missed every corner circle drags the whole
                    // frame.
                    cropRect!!.run {
                        left <= posX && right >= posX && top <= posY && bottom >= posY
                    } -> {
                        touchRegion = TouchRegion.CENTER
                    }
                    else -> touchRegion = TouchRegion.OUT_OF_BOUNDS
                }
                return true
            }
            // Hands touch interception back to the parent and ends the gesture so later moves do
            // nothing until the next down.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                touchRegion = TouchRegion.OUT_OF_BOUNDS
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Deltas are measured from the previous event because touchX and touchY are
                // updated after each move below.
                val deltaX = event.x - touchX
                val deltaY = event.y - touchY

                when(touchRegion) {
                    TouchRegion.OUT_OF_BOUNDS -> { }
                    // Shifts all four edges, then pushes the frame back inside imageRect on each
                    // side while keeping its size.
                    TouchRegion.CENTER -> {
                        cropRect!!.let {
                            it.left += deltaX
                            it.right += deltaX
                            it.top += deltaY
                            it.bottom += deltaY
                        }
                        var offsetFromChild: Float

                        // 중앙은 크기 변화 없이 위치만 조정
                        offsetFromChild = cropRect!!.left - imageRect!!.left
                        // Each overshoot is subtracted from both opposite edges, so the frame
                        // slides rather than shrinks.
                        if(offsetFromChild < 0f) {
                            cropRect!!.left -= offsetFromChild
                            cropRect!!.right -= offsetFromChild
                        }

                        offsetFromChild = cropRect!!.right - imageRect!!.right
                        if(offsetFromChild > 0f) {
                            cropRect!!.left -= offsetFromChild
                            cropRect!!.right -= offsetFromChild
                        }

                        offsetFromChild = cropRect!!.top - imageRect!!.top
                        if(offsetFromChild < 0f) {
                            cropRect!!.top -= offsetFromChild
                            cropRect!!.bottom -= offsetFromChild
                        }

                        offsetFromChild = cropRect!!.bottom - imageRect!!.bottom
                        if(offsetFromChild > 0f) {
                            cropRect!!.top -= offsetFromChild
                            cropRect!!.bottom -= offsetFromChild
                        }
                    }
                    // Each corner moves its two adjacent edges; if the frame is now below
                    // minCropSize, the moved edge is pushed back out by the shortfall, then
                    // clampCropRect trims anything outside the image.
                    TouchRegion.LEFT_TOP -> {
                        cropRect!!.left += deltaX
                        cropRect!!.top += deltaY

                        // 최소 사이즈보다 줄어드는 여백만큼 뺀다
                        if (isFrameWidthTooSmall())
                            // Example at density 2 (minimum 96 px): a 100 px wide frame dragged
                            // inward by 10 gives 90, so left moves back by 6 to restore 96.
                            cropRect!!.left -= minCropSize - getFrameW()
                        if (isFrameHeightTooSmall())
                            cropRect!!.top -= minCropSize - getFrameH()
                        clampCropRect()
                    }
                    TouchRegion.RIGHT_TOP -> {
                        cropRect!!.right += deltaX
                        cropRect!!.top += deltaY

                        // 최소 사이즈보다 줄어드는 여백만큼 더한다
                        if (isFrameWidthTooSmall())
                            cropRect!!.right += minCropSize - getFrameW()
                        if (isFrameHeightTooSmall())
                            cropRect!!.top -= minCropSize - getFrameH()
                        clampCropRect()
                    }
                    TouchRegion.LEFT_BOTTOM -> {
                        cropRect!!.left += deltaX
                        cropRect!!.bottom += deltaY

                        // 최소 사이즈보다 줄어드는 여백만큼 뺀다
                        if (isFrameWidthTooSmall())
                            cropRect!!.left -= minCropSize - getFrameW()
                        if (isFrameHeightTooSmall())
                            cropRect!!.bottom += minCropSize - getFrameH()
                        clampCropRect()
                    }
                    TouchRegion.RIGHT_BOTTOM -> {
                        cropRect!!.right += deltaX
                        cropRect!!.bottom += deltaY

                        // 최소 사이즈보다 줄어드는 여백만큼 더한다
                        if (isFrameWidthTooSmall())
                            cropRect!!.right += minCropSize - getFrameW()
                        if (isFrameHeightTooSmall())
                            cropRect!!.bottom += minCropSize - getFrameH()
                        clampCropRect()
                    }
                }

                // The new pointer position becomes the base for the next move's delta.
                invalidate()
                touchX = event.x
                touchY = event.y
                // While a frame part is held, the parent may not intercept the drag, for example
                // to scroll.
                if (touchRegion != TouchRegion.OUT_OF_BOUNDS)
                    parent.requestDisallowInterceptTouchEvent(true)
                return true
            }
            else -> return false
        }
    }

    /**
     * Shows a copy of the bitmap with rounded corners of 10dp instead of the bitmap itself; the
     * caller's bitmap is left unchanged.
     */
    override fun setImageBitmap(bitmap: Bitmap) {
        cropReady = false
        val px: Float = (10 * getDensity())
        val output = Bitmap.createBitmap(
            bitmap.width, bitmap.height, bitmap.config
        )
        val canvas = Canvas(output)
        val paint = Paint()
        paint.isAntiAlias = true
        // The clamped bitmap shader paints the source pixels inside the rounded rect, leaving the
        // corners outside it transparent in the new bitmap.
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        canvas.drawRoundRect(rect, px, px, paint)
        super.setImageBitmap(output)

        // Builds a fresh crop frame for the new image; this returns early if the view is not yet
        // measured.
        if (drawable != null) setupCropFrame(viewWidth, viewHeight)
    }

    /**
     * Any new drawable clears cropReady first, so drawing and touch stay off until setupCropFrame
     * succeeds.
     */
    override fun setImageDrawable(drawable: Drawable?) {
        cropReady = false
        super.setImageDrawable(drawable)
        if (getDrawable() != null) setupCropFrame(viewWidth, viewHeight)
    }

    /**
     * Posted to the parent so the hit rect is read after layout has given this view its position.
     */
    fun setRegion() {
        (parent as? View)?.post(Runnable {
            val extraSpace = (getDensity() * 150).toInt()
            // Grows the view's hit rect by 150dp on every side.
            val delegateArea = Rect().apply {
                this@CompCropperView.getHitRect(this)
                top -= extraSpace
                left -= extraSpace
                bottom += extraSpace
                right += extraSpace
            }
            val parent = this.parent as? View
            parent?.let {
                // Installs the delegate on the parent so touches in the enlarged area are routed
                // to this view; it replaces any delegate the parent already had.
                val touchDelegate = TouchDelegate(delegateArea, this)
                it.touchDelegate = touchDelegate
            }
        })
    }

    companion object
}
