package com.fentavio.storyly.util.ui.slider

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Slider track: a full-width rounded bar painted with a, and a gradient progress bar painted with
 * b over it, both centered vertically in the bounds.
 */
internal class SliderTrackDrawable :
    Drawable(),
    Drawable.Callback {

    /**
     * As a callback for child drawables, any invalidation redraws this one; scheduling requests
     * are ignored.
     */
    override fun invalidateDrawable(who: Drawable) {
        invalidateSelf()
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) = Unit

    override fun unscheduleDrawable(who: Drawable, what: Runnable) = Unit

    // gradient start color of the progress part
    var e = 0

    // gradient end color of the progress part
    var f = 0

    // corner radius
    var g = 0f

    // intrinsic height
    var h = 0f

    // track height
    var i = 0f

    // filled fraction of the track
    var d = 0.9f

    // paint of the whole track
    @get:JvmName("a")
    val a = Paint(
        Paint.ANTI_ALIAS_FLAG
    )

    // paint of the progress part
    val b = Paint(
        Paint.ANTI_ALIAS_FLAG
    )

    override fun onBoundsChange(bounds: Rect) {
        a(bounds)
    }

    /**
     * The shader is rebuilt only on a real color change.
     */
    fun b(e: Int) {
        if (this.e == e) return

        this.e = e
        a(bounds)
    }

    fun a(f: Int) {
        if (this.f == f) return

        this.f = f
        a(bounds)
    }

    /**
     * Gradient runs from e at x = 0 to f at the full bounds width, in local coordinates because
     * draw() translates to the bounds corner. At d = 0.5 only the first half of the gradient
     * shows.
     */
    fun a(rect: Rect) {
        b.shader = LinearGradient(
            0f,
            rect.exactCenterY(),
            rect.width().toFloat(),
            rect.exactCenterY(),
            e,
            f,
            Shader.TileMode.CLAMP
        )
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        b.alpha = alpha
        a.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        b.colorFilter = colorFilter
        a.colorFilter = colorFilter
    }

    /**
     * Radius is half the track height so the ends are fully round; 8f gives radius 4f.
     */
    fun b(i: Float) {
        g = i / 2
        this.i = i
        invalidateSelf()
    }

    val c = RectF()

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(
            bounds.left.toFloat(),
            bounds.top.toFloat()
        )

        // draw the whole track
        c.set(
            0f,
            bounds.height() / 2f - i / 2f,
            bounds.width()
                .toFloat(),
            bounds.height() / 2f + i / 2f
        )
        canvas.drawRoundRect(c, g, g, a)

        // Progress width is d of the full width; 200 px at 0.9 gives 180 px.
        c.set(
            0f,
            bounds.height() / 2f - i / 2f,
            bounds.width() * d,
            bounds.height() / 2f + i / 2f
        )
        canvas.drawRoundRect(c, g, g, b)

        canvas.restore()
    }

    override fun getIntrinsicHeight(): Int {
        return h.toInt()
    }

    /**
     * Only changes the value getIntrinsicHeight reports, truncated to Int; nothing is redrawn.
     */
    fun a(h: Float) {
        this.h = h
    }
}
