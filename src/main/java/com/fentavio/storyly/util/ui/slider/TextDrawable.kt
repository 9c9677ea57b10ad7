package com.fentavio.storyly.util.ui.slider

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.ViewTreeObserver
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Storyly internal custom text drawable.
 *
 * @param context Context
 */
internal class TextDrawable(context: Context, maxWidth: Int) : Drawable() {

    // text to draw
    var text: Spannable? = null

    // translation taken from the bounds
    var boundsLeft = 0

    /**
     * Top offset taken from the bounds; boundsLeft and boundsTop together are the draw origin.
     */
    var boundsTop = 0

    // intrinsic width
    var textWidth: Int = 0

    // intrinsic height
    var textHeight: Int = 0

    // rotation in degrees
    var rotationDegrees = 0f

    /**
     * Built by buildLayout(); draw() reads it, so buildLayout() must run with non-null text before
     * the first draw.
     */
    lateinit var textLayout: StaticLayout

    // maximum layout width
    var maxWidth: Int = maxWidth

    /**
     * The layout keeps this paint, so alpha and color filter changes rebuild the layout through
     * buildLayout().
     */
    val textPaint: TextPaint = TextPaint()

    /**
     * Any alignment other than ALIGN_NORMAL makes draw() shift the layout left by its leftmost
     * line start and apply the rotation.
     */
    var alignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER

    // line spacing multiplier
    val lineSpacingMultiplier: Float = 1.0f

    init {
        val res = context.resources

        textPaint.density = res.displayMetrics.density
        textPaint.isAntiAlias = true
        textPaint.isDither = true
        textPaint.isFilterBitmap = true

        textPaint.color = Color.WHITE
    }

    // rebuilds the layout and the intrinsic size from the current text
    fun buildLayout() {
        // With no text, the previous layout and intrinsic size stay as they were.
        val text = this.text ?: return

        // StaticLayout.Builder exists from API 23; older releases use the deprecated constructor
        // with the same width, alignment and spacing.
        val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(text, 0, text.length, textPaint, maxWidth)
                .setAlignment(alignment)
                .setLineSpacing(0f, lineSpacingMultiplier)
                .setIncludePad(false)
                .build()
        } else {
            @Suppress("DEPRECATION")
            StaticLayout(text, textPaint, maxWidth, alignment,
                    lineSpacingMultiplier, 0f, false)
        }

        this.textLayout = layout

        // Intrinsic width is the widest visible line extent, not maxWidth; lines spanning 10..90
        // and 20..60 give 80.
        var right = 0
        for (i in 0 until layout.lineCount) {
            right = (max(right, (layout.getLineRight(i) - layout.getLineLeft(i)).roundToInt()))
        }

        textWidth = right
        textHeight = layout.height
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(boundsLeft.toFloat(), boundsTop.toFloat())

        if (!TextUtils.isEmpty(text)) {
            // Spans implementing OnPreDrawListener are called before every draw so they can update
            // ahead of painting.
            val preDrawListeners = text!!.getSpans(0, text!!.length, ViewTreeObserver.OnPreDrawListener::class.java)
            preDrawListeners.forEach {
                it.onPreDraw()
            }
        }

        canvas.translate(0f, 0f)
        // Centered or opposite lines start at an offset inside width maxWidth; shifting by the
        // smallest line left puts text at x = 0, matching the width measured in buildLayout().
        if (alignment != Layout.Alignment.ALIGN_NORMAL) {
            var floor = 0

            if (textLayout.lineCount != 0) {
                floor = Int.MAX_VALUE
                for (i in 0 until textLayout.lineCount) {
                    floor = min(floor, textLayout.getLineLeft(i).toInt())
                }
            }

            val delta = floor.toFloat()
            // rotationDegrees is applied counterclockwise around the bounds origin.
            canvas.rotate(this.rotationDegrees * -1)
            canvas.save()
            canvas.translate(-delta, 0f)
            textLayout.draw(canvas)
            canvas.restore()
        } else {
            textLayout.draw(canvas)
        }

        // restore the original canvas matrix
        canvas.restore()

    }

    override fun getIntrinsicHeight(): Int {
        return textHeight
    }

    override fun getIntrinsicWidth(): Int {
        return textWidth
    }

    override fun onBoundsChange(bounds: Rect) {
        boundsLeft = bounds.left
        boundsTop = bounds.top
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        textPaint.alpha = alpha
        buildLayout()
        invalidateSelf()
    }

    override fun setColorFilter(cf: ColorFilter?) {
        textPaint.colorFilter = cf
        buildLayout()
        invalidateSelf()
    }
}
