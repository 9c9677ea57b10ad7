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
 * Slider track: a full-width rounded bar painted with trackPaint, and a gradient progress bar
 * painted with progressPaint over it, both centered vertically in the bounds.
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
    var startColor = 0

    // gradient end color of the progress part
    var endColor = 0

    // corner radius
    var cornerRadius = 0f

    // intrinsic height
    var preferredHeight = 0f

    // track height
    var trackHeight = 0f

    // filled fraction of the track
    var progress = 0.9f

    // paint of the whole track
    val trackPaint = Paint(
        Paint.ANTI_ALIAS_FLAG
    )

    // paint of the progress part
    val progressPaint = Paint(
        Paint.ANTI_ALIAS_FLAG
    )

    override fun onBoundsChange(bounds: Rect) {
        updateShader(bounds)
    }

    /**
     * The shader is rebuilt only on a real color change.
     */
    fun updateStartColor(startColor: Int) {
        if (this.startColor == startColor) return

        this.startColor = startColor
        updateShader(bounds)
    }

    fun updateEndColor(endColor: Int) {
        if (this.endColor == endColor) return

        this.endColor = endColor
        updateShader(bounds)
    }

    /**
     * Gradient runs from startColor at x = 0 to endColor at the full bounds width, in local
     * coordinates because draw() translates to the bounds corner. At progress = 0.5 only the first
     * half of the gradient shows.
     */
    fun updateShader(rect: Rect) {
        progressPaint.shader = LinearGradient(
            0f,
            rect.exactCenterY(),
            rect.width().toFloat(),
            rect.exactCenterY(),
            startColor,
            endColor,
            Shader.TileMode.CLAMP
        )
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setAlpha(alpha: Int) {
        progressPaint.alpha = alpha
        trackPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        progressPaint.colorFilter = colorFilter
        trackPaint.colorFilter = colorFilter
    }

    /**
     * Radius is half the track height so the ends are fully round; 8f gives radius 4f.
     */
    fun updateTrackHeight(trackHeight: Float) {
        cornerRadius = trackHeight / 2
        this.trackHeight = trackHeight
        invalidateSelf()
    }

    val barRect = RectF()

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(
            bounds.left.toFloat(),
            bounds.top.toFloat()
        )

        // draw the whole track
        barRect.set(
            0f,
            bounds.height() / 2f - trackHeight / 2f,
            bounds.width()
                .toFloat(),
            bounds.height() / 2f + trackHeight / 2f
        )
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, trackPaint)

        // Progress width is progress of the full width; 200 px at 0.9 gives 180 px.
        barRect.set(
            0f,
            bounds.height() / 2f - trackHeight / 2f,
            bounds.width() * progress,
            bounds.height() / 2f + trackHeight / 2f
        )
        canvas.drawRoundRect(barRect, cornerRadius, cornerRadius, progressPaint)

        canvas.restore()
    }

    override fun getIntrinsicHeight(): Int {
        return preferredHeight.toInt()
    }

    /**
     * Only changes the value getIntrinsicHeight reports, truncated to Int; nothing is redrawn.
     */
    fun updatePreferredHeight(preferredHeight: Float) {
        this.preferredHeight = preferredHeight
    }
}
