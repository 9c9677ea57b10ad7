/*
 * Inflates view_receipt_preview into a ConstraintLayout and fills it with an image, a number and a
 * tint colour. Each constructor tints the view with appRed. showView replaces the image, text and
 * tint in one posted UI step and makes the view visible last. When isDynamicLayout is on, each
 * layout pass pins the layout params to the size just received.
 */
package com.galrevik.dahadaha.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.galrevik.dahadaha.R

class CompPreviewView: ConstraintLayout {
    /**
     * Set by CompOverlayView, which sets this view's bounds directly in its own onLayout.
     */
    var isDynamicLayout = false

    private fun setTintColor(@ColorInt color: Int) {
        val textView = findViewById<AppCompatTextView>(R.id.preview_textView)
        // mutate() keeps the tint to this view; the drawables' shared state stays as it is.
        textView.background.mutate().setTint(color)
        // Creates a fresh copy of bg_preview on each call, tints it with the colour at alpha 0x4c
        // and sets it as the filter view's background, replacing the previous one.
        val drawable = ContextCompat.getDrawable(context, R.drawable.bg_preview)!!.mutate() as LayerDrawable

        drawable.setTint(ColorUtils.setAlphaComponent(color, 0x4c))
        val filterView = findViewById<ImageView>(R.id.preview_filterView)
        filterView.background = drawable
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (isDynamicLayout && (layoutParams.width != r - l || layoutParams.height != b - t)) {
            // Pins the layout params to the bounds just received, so the parent's later measure
            // passes size this view exactly. Only a change asks for another layout, and the
            // parent's margins and constraints stay.
            layoutParams = layoutParams.apply { width = r - l; height = b - t }
        }
    }

    fun showView(bitmap: Bitmap, number: Int, @ColorInt color: Int) {
        // The work is posted on the image view, so it runs later on the UI thread; the image view
        // is looked up again inside the runnable.
        val imageView = findViewById<CompCaptureView>(R.id.preview_imageView)
        imageView.post(object : Runnable {
            override fun run() {
                findViewById<CompCaptureView>(R.id.preview_imageView).showImage(bitmap, true)

                val textView = findViewById<AppCompatTextView>(R.id.preview_textView)
                textView.text = number.toString()
                setTintColor(color)

                visibility = VISIBLE
            }
        })
    }

    /**
     * setTintColor finds children by id, so it must run after inflate in each constructor.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_receipt_preview, this)
        setTintColor(ContextCompat.getColor(context, R.color.appRed))
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_receipt_preview, this)
        setTintColor(ContextCompat.getColor(context, R.color.appRed))
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.view_receipt_preview, this)
        setTintColor(ContextCompat.getColor(context, R.color.appRed))
    }
}
