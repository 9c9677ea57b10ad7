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
internal class TextDrawable(context: Context, k: Int) : Drawable() {

    // text to draw
    var b: Spannable? = null

    // translation taken from the bounds
    var d = 0

    /**
     * Top offset taken from the bounds; d and e together are the draw origin.
     */
    var e = 0

    // intrinsic width
    var f: Int = 0

    // intrinsic height
    var g: Int = 0

    // rotation in degrees
    var i = 0f

    /**
     * Built by a(); draw() reads it, so a() must run with non-null text before the first draw.
     */
    lateinit var j: StaticLayout

    // maximum layout width
    var k: Int = k

    /**
     * The layout keeps this paint, so alpha and color filter changes rebuild the layout through
     * a().
     */
    val a: TextPaint = TextPaint()

    /**
     * Any alignment other than ALIGN_NORMAL makes draw() shift the layout left by its leftmost
     * line start and apply the rotation.
     */
    var c: Layout.Alignment = Layout.Alignment.ALIGN_CENTER

    // line spacing multiplier
    val h: Float = 1.0f

    init {
        val res = context.resources

        a.density = res.displayMetrics.density
        a.isAntiAlias = true
        a.isDither = true
        a.isFilterBitmap = true

        a.color = Color.WHITE
    }

    // rebuilds the layout and the intrinsic size from the current text
    fun a() {
        // With no text, the previous layout and intrinsic size stay as they were.
        val text = b ?: return

        // StaticLayout.Builder exists from API 23; older releases use the deprecated constructor
        // with the same width, alignment and spacing.
        val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(text, 0, text.length, a, k)
                .setAlignment(c)
                .setLineSpacing(0f, h)
                .setIncludePad(false)
                .build()
        } else {
            @Suppress("DEPRECATION")
            StaticLayout(text, a, k, c,
                    h, 0f, false)
        }

        this.j = layout

        // Intrinsic width is the widest visible line extent, not k; lines spanning 10..90 and
        // 20..60 give 80.
        var right = 0
        for (i in 0 until layout.lineCount) {
            right = (max(right, (layout.getLineRight(i) - layout.getLineLeft(i)).roundToInt()))
        }

        f = right + Math.round(0f)
        g = layout.height + Math.round(0f)
    }

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(d.toFloat(), e.toFloat())

        if (!TextUtils.isEmpty(b)) {
            // Spans implementing OnPreDrawListener are called before every draw so they can update
            // ahead of painting.
            val preDrawListeners = b!!.getSpans(0, b!!.length, ViewTreeObserver.OnPreDrawListener::class.java)
            preDrawListeners.forEach {
                it.onPreDraw()
            }
        }

        canvas.translate(0f, 0f)
        // Centered or opposite lines start at an offset inside width k; shifting by the smallest
        // line left puts text at x = 0, matching the width measured in a().
        if (c != Layout.Alignment.ALIGN_NORMAL) {
            var floor = 0

            if (j.lineCount != 0) {
                floor = Int.MAX_VALUE
                for (i in 0 until j.lineCount) {
                    floor = min(floor, j.getLineLeft(i).toInt())
                }
            }

            val delta = floor.toFloat()
            // Rotation i is in degrees and is applied counterclockwise around the bounds origin.
            canvas.rotate(this.i * -1)
            canvas.save()
            canvas.translate(-delta, 0f)
            j.draw(canvas)
            canvas.restore()
        } else {
            j.draw(canvas)
        }

        // restore the original canvas matrix
        canvas.restore()

    }

    override fun getIntrinsicHeight(): Int {
        return g
    }

    override fun getIntrinsicWidth(): Int {
        return f
    }

    override fun onBoundsChange(bounds: Rect) {
        d = bounds.left
        e = bounds.top
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        a.alpha = alpha
        a()
        invalidateSelf()
    }

    override fun setColorFilter(cf: ColorFilter?) {
        a.colorFilter = cf
        a()
        invalidateSelf()
    }
}
