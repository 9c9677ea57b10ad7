/*
 * Keeps a TextureView at a stored width:height proportion. setAspectRatio stores the two terms and
 * calls requestLayout, so the next onMeasure pass applies them.
 */
package com.galrevik.dahadaha.views

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import kotlin.jvm.JvmOverloads

class AutoFitTextureView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context!!, attrs, defStyle) {

    /**
     * Only the proportion of these two terms matters. A zero in either one turns fitting off.
     */
    private var aspectRatioWidth = 0
    private var aspectRatioHeight = 0

    /**
     * Measures the view so that it keeps the aspect ratio set by [setAspectRatio].
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (0 == aspectRatioWidth || 0 == aspectRatioHeight) {
            setMeasuredDimension(width, height)
        } else {
            // Compares the spec width with the width the ratio allows at full height, and integer
            // division truncates. Example: a 1080x1920 spec at 3:4 gives 1440, which 1080 does not
            // exceed, so the result is 1440x1920, wider than the spec.
            if (width > height * aspectRatioWidth / aspectRatioHeight) {
                setMeasuredDimension(width, width * aspectRatioHeight / aspectRatioWidth)
            } else {
                setMeasuredDimension(height * aspectRatioWidth / aspectRatioHeight, height)
            }
        }

    }

    /**
     * Sets the aspect ratio for this view.
     */
    fun setAspectRatio(width: Int, height: Int) {
        // Zero is allowed and restores plain spec sizing.
        require(!(width < 0 || height < 0)) { "Size cannot be negative." }
        aspectRatioWidth = width
        aspectRatioHeight = height
        requestLayout()
    }



}
