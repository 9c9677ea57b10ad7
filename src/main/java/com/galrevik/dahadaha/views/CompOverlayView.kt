/*
 * Draws a centred scan frame over its area and shows two kinds of result around it: a cropped
 * image placed inside the frame, and a CompPreviewView panel placed above the frame. OverlayView
 * works out frameRect in its own layout pass. onLayout lays the overlay out first, so the frame is
 * known before the cropped view, its background and the preview are placed against it. Images
 * reach the UI thread in one of two ways: directly (showCropped and the animated showPreviewView),
 * or through a background thread that hands the work to the current activity's UI thread
 * (ShowPreviewTask and CropTask). Every child except the overlay starts GONE and is shown only by
 * these calls.
 */
package com.galrevik.dahadaha.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class CompOverlayView: ViewGroup {
    companion object {
        /**
         * Frame width and height as fractions of the overlay's size; OverlayView.onLayout shows a
         * worked example.
         */
        const val wRatio = 0.65f
        const val hRatio = 0.59f

        /**
         * Both values are in dp and are multiplied by display density when drawing. cornerSize is
         * the length of each corner bracket arm, and cornerRadius is the corner curve, which is
         * capped below the bracket length.
         */
        const val cornerSize = 40
        const val cornerRadius = 10
    }

    private lateinit var overlayView: OverlayView
    private lateinit var previewView: CompPreviewView
    private lateinit var croppedViewBG: View
    private lateinit var croppedView: CompCaptureView

    /**
     * Null until OverlayView has had a layout pass with positive width and height; while it is
     * null, onLayout places only the overlay.
     */
    val frameRect: Rect?
        get() = overlayView.frameRect

    /**
     * Hides only the cropped image and its background; hideViews also hides the preview.
     */
    fun hideCropped() {
        croppedView.visibility = View.GONE
        croppedViewBG.visibility = View.GONE
    }

    fun hideViews() {
        croppedView.visibility = View.GONE
        croppedViewBG.visibility = View.GONE
        previewView.visibility = View.GONE
    }

    /**
     * The three constructors build the same stack of children. The order of addView sets the
     * drawing order, so the overlay is at the back and the cropped image sits on top of its
     * background.
     */
    constructor(context: Context?) : super(context) {
        overlayView = OverlayView(this.context)
        overlayView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(overlayView)

        previewView = CompPreviewView(this.context)
        previewView.isDynamicLayout = true
        addView(previewView)

        croppedViewBG = View(context)
        croppedViewBG.setBackgroundResource(R.drawable.bg_crop)
        addView(croppedViewBG)

        croppedView = CompCaptureView(this.context)
        // onLayout checks for the CENTER scale type to decide whether to centre the cropped view
        // vertically in the frame.
        croppedView.scaleType = ImageView.ScaleType.CENTER
        croppedView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(croppedView)

        croppedView.visibility = View.GONE
        croppedViewBG.visibility = View.GONE
        previewView.visibility = View.GONE
    }

    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet) {
        overlayView = OverlayView(this.context)
        overlayView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(overlayView)

        previewView = CompPreviewView(this.context)
        previewView.isDynamicLayout = true
        addView(previewView)

        croppedViewBG = View(context)
        croppedViewBG.setBackgroundResource(R.drawable.bg_crop)
        addView(croppedViewBG)

        croppedView = CompCaptureView(this.context)
        croppedView.scaleType = ImageView.ScaleType.CENTER
        croppedView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(croppedView)

        croppedView.visibility = View.GONE
        croppedViewBG.visibility = View.GONE
        previewView.visibility = View.GONE
    }

    constructor(context: Context?, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {
        overlayView = OverlayView(this.context)
        overlayView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(overlayView)

        previewView = CompPreviewView(this.context)
        previewView.isDynamicLayout = true
        addView(previewView)

        croppedViewBG = View(context)
        croppedViewBG.setBackgroundResource(R.drawable.bg_crop)
        addView(croppedViewBG)

        croppedView = CompCaptureView(this.context)
        croppedView.scaleType = ImageView.ScaleType.CENTER
        croppedView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        addView(croppedView)

        croppedView.visibility = View.GONE
        croppedViewBG.visibility = View.GONE
        previewView.visibility = View.GONE
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Uses this view's own bounds rather than the l/t/r/b arguments, because children take
        // coordinates relative to this view, starting at 0,0.
        val w = right - left
        val h = bottom - top
        // The overlay must be laid out first, because its onLayout sets frameRect, which every
        // placement below reads.
        overlayView.layout(0, 0, w, h)

        val frame = frameRect
        frame?.let {
            croppedViewBG.layout(it.left, it.top, it.right, it.bottom)
            // A measured height of zero means no image has been measured yet, so the cropped view
            // fills the whole frame.
            if (croppedView.measuredHeight == 0) {
                croppedView.layout(it.left, it.top, it.right, it.bottom)
            } else {
                // Centres the cropped view horizontally: a frame 650 wide and a child measured 600
                // wide give an xInset of 25. When the difference is odd, integer division makes
                // the laid width one pixel more than the measured width. A child wider than the
                // frame gets a negative inset and overhangs the frame.
                val xInset = (it.width - croppedView.measuredWidth) / 2
                if (croppedView.scaleType == ImageView.ScaleType.CENTER) {
                    // With CENTER the child is also centred vertically; for example, a frame
                    // height of 1180 and a measured height of 400 give a yInset of 390.
                    val yInset = (it.height - croppedView.measuredHeight) / 2
                    croppedView.layout(it.left + xInset, it.top + yInset, it.right - xInset, it.bottom - yInset)
                } else {
                    // Otherwise the child is top-aligned in the frame, and subtracting the
                    // leftover height from the bottom makes its laid height equal its measured
                    // height.
                    croppedView.layout(it.left + xInset, it.top, it.right - xInset, it.bottom - (it.height - croppedView.measuredHeight))
                }
            }

            // Preview sits above the frame with a small gap
            val dp10 = (10 * resources.displayMetrics.density).roundToInt()
            // The preview matches the frame's left and right edges and spans down from this view's
            // top.
            previewView.layout(it.left, 0, it.right, it.top - dp10)
        }
    }

    /**
     * Takes the size from both specs whatever their mode, so this view fills whatever the parent
     * offers. Children are measured with the same specs, and onLayout reads their measured sizes
     * to place the cropped view.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)

        measureChildren(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    /**
     * Only the corner brackets change colour; the fill outside the frame keeps its fixed colour.
     */
    fun setTintColor(@ColorInt color: Int) {
        overlayView.setTintColor(color)
    }

    /**
     * Posting puts the update on croppedView's UI message queue, so it runs after already-pending
     * work such as a layout pass.
     */
    fun showCropped(bitmap: Bitmap) {
        croppedView.post(object : Runnable {
            override fun run() {
                croppedView.showImage(bitmap)
                croppedView.visibility = View.VISIBLE
                croppedViewBG.visibility = View.VISIBLE
            }
        })
    }

    /**
     * colorID is a colour resource id, and it is resolved to a colour int before either branch
     * runs.
     */
    fun showPreviewView(image: Bitmap, number: Int, colorID: Int, animate: Boolean? = true) {
        val color = ContextCompat.getColor(context, colorID)
        if (animate!!) {
            // Scale and move the cropped image onto the preview before handing over
            val scale = previewView.width.toFloat() / croppedView.width.toFloat()
            // Scaling about the view's centre (the default pivot) pushes its bottom down by half
            // the extra height, and the offset then moves that scaled bottom onto the preview's
            // bottom. For example, a cropped height of 200 and bottom of 1200 at scale 2 give a
            // scaled bottom of 1300, so a preview bottom of 370 gives an offset of -930.
            val offset = previewView.bottom.toFloat() - (croppedView.bottom.toFloat() + (croppedView.height.toFloat() * scale - croppedView.height.toFloat()) / 2)

            val croppedViewAnimator = ObjectAnimator.ofPropertyValuesHolder(croppedView,
                    PropertyValuesHolder.ofFloat("scaleX", scale),
                    PropertyValuesHolder.ofFloat("scaleY", scale),
                    PropertyValuesHolder.ofFloat("translationY", offset)
            )

            croppedViewAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {}
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationStart(animator: Animator) {}
                // The preview is filled only once the animation ends. The cropped view is then
                // hidden, and its scale and translation are reset so the next showCropped starts
                // from its laid-out place.
                override fun onAnimationEnd(animator: Animator) {
                    previewView.showView(image, number, color)

                    croppedView.visibility = View.GONE
                    croppedView.translationY = 0f
                    croppedView.scaleX = 1f
                    croppedView.scaleY = 1f
                    croppedViewBG.visibility = View.GONE
                }
            })

            croppedViewAnimator.duration = 600
            croppedViewAnimator.start()
        } else {
            // Without animation, the preview is filled from a new thread that only hands the work
            // back to the current activity's UI thread; the cropped view is left as it is.
            Thread(ShowPreviewTask(this, image, number, color)).start()
        }
    }

    /**
     * Shows the cropped image in the frame and fills the preview with position as its number, both
     * on the UI thread through CropTask; no animation runs between them.
     */
    fun showViews(croppedImage: Bitmap, previewImage: Bitmap, position: Int, colorID: Int) {
        Thread(CropTask(this, croppedImage, colorID, previewImage, position)).start()
    }

    /**
     * Full-size back layer that computes the frame, fills the area around it and strokes the
     * corner brackets.
     */
    class OverlayView: View {
        /**
         * Set only in onLayout; a layout with zero width or height keeps the previous value.
         */
        var frameRect: Rect? = null
            private set
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * A single Path is reset and reused for both the fill and the bracket strokes on each
         * draw. The EVEN_ODD fill type is what leaves the frame area unfilled.
         */
        private val outlinePath: Path

        constructor(context: Context) : super(context) {
            fillPaint.color = 0xE61C1C1C.toInt()
            fillPaint.style = Paint.Style.FILL

            strokePaint.style = Paint.Style.STROKE
            // The stroke is 4dp rounded to whole pixels, and its colour comes only from
            // setTintColor.
            strokePaint.strokeWidth = (4 * resources.displayMetrics.density).roundToLong().toFloat()
            strokePaint.strokeCap = Paint.Cap.ROUND

            val path = Path()
            path.fillType = Path.FillType.EVEN_ODD
            outlinePath = path
        }

        override fun onDraw(canvas: Canvas) {
            val dp10 = (cornerRadius * resources.displayMetrics.density).roundToInt().toFloat()
            frameRect?.let {
                val top = it.top.toFloat()
                val left = it.left.toFloat()
                val right = it.right.toFloat()
                val bottom = it.bottom.toFloat()

                val dp40 = (cornerSize * resources.displayMetrics.density).roundToInt().toFloat()
                // Values are in pixels. With density 2, dp10 is 20 and dp40 is 80, so the radius
                // is 20; the min keeps the curve shorter than a bracket arm.
                val radius = minOf(dp10, maxOf(dp40 - 1, 0f))

                // Dim everything outside the rounded frame (even-odd fill)
                val path = outlinePath
                path.reset()
                // The first subpath is the rounded frame, with each corner drawn as a quadratic
                // curve whose control point is the sharp corner.
                path.moveTo(left, top + radius)
                path.quadTo(left, top, left + radius, top)
                path.lineTo(right - radius, top)
                path.quadTo(right, top, right, top + radius)
                path.lineTo(right, bottom - radius)
                path.quadTo(right, bottom, right - radius, bottom)
                path.lineTo(left + radius, bottom)
                path.quadTo(left, bottom, left, bottom - radius)
                path.lineTo(left, top + radius)

                // The second subpath covers the whole view. Under even-odd filling, points inside
                // both subpaths are left unpainted, so only the area outside the frame gets
                // fillPaint.
                path.moveTo(0f, 0f)
                path.lineTo(width.toFloat(), 0f)
                path.lineTo(width.toFloat(), height.toFloat())
                path.lineTo(0f, height.toFloat())
                path.lineTo(0f, 0f)

                canvas.drawPath(outlinePath, fillPaint)

                // Corner brackets of the frame
                path.reset()
                // Four open subpaths, one per corner, each running dp40 along one edge, around the
                // corner and dp40 along the other edge. The moveTo calls between them leave the
                // middle of each edge undrawn.
                path.moveTo(left, top + dp40)
                path.lineTo(left, top + radius)
                path.quadTo(left, top, left + radius, top)
                path.lineTo(left + dp40, top)
                path.moveTo(right - dp40, top)
                path.lineTo(right - radius, top)
                path.quadTo(right, top, right, top + radius)
                path.lineTo(right, top + dp40)
                path.moveTo(right, bottom - dp40)
                path.lineTo(right, bottom - radius)
                path.quadTo(right, bottom, right - radius, bottom)
                path.lineTo(right - dp40, bottom)
                path.moveTo(left + dp40, bottom)
                path.lineTo(left + radius, bottom)
                path.quadTo(left, bottom, left, bottom - radius)
                path.lineTo(left, bottom - dp40)

                canvas.drawPath(outlinePath, strokePaint)
            }
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            val w = r - l
            val h = b - t

            if (w > 0 && h > 0) {
                // Example with w 1000, h 2000 and density 2: the frame is 650 by 1180 with left
                // 175 and a centred top of 410. Raising it by 20 gives 390, so frameRect has left
                // 175, top 390, right 825 and bottom 1570.
                val framew = (w * wRatio).roundToInt()
                val frameh = (h * hRatio).roundToInt()

                val left = (w - framew) / 2
                val top = (h - frameh ) / 2
                // Raises the frame 10dp above centre; this value is truncated rather than rounded,
                // unlike the other dp values here.
                val vOffset = top - (10 * resources.displayMetrics.density).toInt()
                val right = left + framew
                val bottom = vOffset + frameh

                frameRect = Rect(left, vOffset, right, bottom)
            }
        }

        /**
         * Before the first layout no invalidate is needed, since the first draw will use the new
         * colour.
         */
        fun setTintColor(@ColorInt color: Int) {
            strokePaint.color = color
            if (isLaidOut) {
                invalidate()
            }
        }
    }

    /**
     * Runs on a background thread, and its only work is to hand a PreviewUiTask to the UI thread
     * of App.currentApp.currentActivity. If that activity is null, the preview is not shown.
     */
    private class ShowPreviewTask(private val overlay: CompOverlayView, private val image: Bitmap, private val number: Int, private val color: Int): Runnable {
        override fun run() {
            val activity = App.currentApp.currentActivity
            activity?.runOnUiThread(PreviewUiTask(this))
        }

        /**
         * Reads the image, number and colour back through the outer task.
         */
        private class PreviewUiTask(private val task: ShowPreviewTask): Runnable {
            override fun run() {
                task.overlay.previewView.showView(task.image, task.number, task.color)
            }

        }
    }

    /**
     * Same hand-off as ShowPreviewTask, but the UI task also shows the cropped image, and colorId
     * is resolved there on the UI thread.
     */
    private class CropTask(private val overlay: CompOverlayView, private val croppedImage: Bitmap, private val colorId: Int, private val previewImage: Bitmap, private val position: Int): Runnable {
        override fun run() {
            val activity = App.currentApp.currentActivity
            activity?.runOnUiThread(CropUiTask(this))
        }

        private class CropUiTask(private val task: CropTask): Runnable {
            override fun run() {
                // showCropped posts its work, so the cropped image appears after this call
                // returns; the preview update is posted by showView in the same way.
                task.overlay.showCropped(task.croppedImage)
                val color = ContextCompat.getColor(task.overlay.context, task.colorId)
                task.overlay.previewView.showView(task.previewImage, task.position, color)
            }

        }
    }
}
