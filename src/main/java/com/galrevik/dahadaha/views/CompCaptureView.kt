/*
 * Shows bitmaps scaled to one of three limits: the parent width, the frame of a CompOverlayView
 * parent, or a share of the parent or root view size. Each show method computes a target size,
 * scales the bitmap with createScaledBitmap and picks a scaleType before setting it.
 * ImageView.setImageBitmap hands a BitmapDrawable to setImageDrawable, so every bitmap set here
 * gets rounded corners from the override. The limits come from the current layout, so a call made
 * while a limit is zero returns without changing the image.
 */
package com.galrevik.dahadaha.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import kotlin.math.min
import kotlin.math.roundToInt

open class CompCaptureView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {



    /**
     * Scales the bitmap so that it fits within maxWidth x maxHeight.
     */
    fun scaleToFit(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
        // The smaller ratio makes the tighter side meet its limit. Example: 4000x3000 into
        // 1000x1000 gives min(0.333, 0.25) = 0.25, so the result is 1000x750. A smaller bitmap
        // would be scaled up, but showImage calls this method only when a limit is exceeded.
        val resizeRatio = min(
            maxHeight.toFloat() / bitmap.height,
            maxWidth.toFloat() / bitmap.width
        )
        var resizeSize = Size(
            (bitmap.width * resizeRatio).roundToInt(),
            (bitmap.height * resizeRatio).roundToInt()
        )

        // Rounding can push one side a pixel past its limit, so this step rescales by the larger
        // side to bring it back inside.
        if (resizeSize.width > maxWidth || resizeSize.height > maxHeight) {
            val adjResizeRatio = if (resizeSize.height > resizeSize.width) {
                maxHeight.toFloat() / resizeSize.height
            } else {
                maxWidth.toFloat() / resizeSize.width
            }
            resizeSize = Size(
                (resizeSize.width * adjResizeRatio).roundToInt(),
                (resizeSize.height * adjResizeRatio).roundToInt()
            )
        }

        return Bitmap.createScaledBitmap(bitmap, resizeSize.width, resizeSize.height, true)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        // Only BitmapDrawables are rounded, and any other drawable passes through unchanged.
        if (drawable is BitmapDrawable) {
            val round: RoundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, drawable.bitmap)
            // At density 3.0 the radius is 30 px.
            round.cornerRadius =  10 * resources.displayMetrics.density //10dp
            super.setImageDrawable(round)

        } else {
            super.setImageDrawable(drawable)
        }
    }

    /**
     * horizontalFit must not be null, because the !! below throws on it.
     */
    fun showImage(bitmap: Bitmap, horizontalFit: Boolean? = false) {
        // bitmap: bitmap to show
        // horizontalFit: horizontal adjusting to width of container
        if (horizontalFit!!) {
            val maxHeight = (parent!! as View).height
            val maxWidth = (parent!! as View).width
            // With a zero limit (a parent not laid out yet) nothing is set, as below.
            if (maxHeight == 0 || maxWidth == 0) return
            // The width always becomes the parent width and the height follows, so the result can
            // be taller than the parent. Example: a 1080x1500 parent and a 2000x3000 bitmap give a
            // ratio of 0.54 and a 1080x1620 result.
            val resizeRatio = maxWidth.toFloat() / bitmap.width
            var resizeSize = Size(
                (bitmap.width * resizeRatio).roundToInt(),
                (bitmap.height * resizeRatio).roundToInt()
            )

            if (resizeSize.width > maxWidth) {
                val adjResizeRatio = maxWidth.toFloat() / resizeSize.width
                resizeSize = Size(
                    (resizeSize.width * adjResizeRatio).roundToInt(),
                    (resizeSize.height * adjResizeRatio).roundToInt()
                )
            }

            val resizeBitmap: Bitmap = Bitmap.createScaledBitmap(
                bitmap,
                resizeSize.width,
                resizeSize.height,
                true
            )
            if (scaleType == ImageView.ScaleType.FIT_END && resizeBitmap.height > maxHeight) { //cropping upper part of image
                // Keeps the bottom maxHeight rows. In the example above, offsetY is 120, so the
                // top 120 rows are dropped and 1080x1500 is shown.
                val offsetY = resizeBitmap.height - maxHeight
                setImageBitmap(Bitmap.createBitmap(resizeBitmap, 0, offsetY, resizeBitmap.width, maxHeight))
            } else {
                setImageBitmap(resizeBitmap)
            }
        } else {
            if(parent is CompOverlayView) {
                // frameRect must be non-null here, and its width and height are the limits.
                val frameRect = (parent!! as CompOverlayView).frameRect!!
                val maxHeight = frameRect.height
                val maxWidth = frameRect.width
                if (maxHeight == 0 || maxWidth == 0) return
                if (bitmap.width > maxWidth || bitmap.height > maxHeight) {
                    val resizeBitmap: Bitmap = scaleToFit(bitmap, maxWidth, maxHeight)
                    // Uses this view's own current size. When the check fails, scaleType stays as
                    // it was.
                    if(height > width) // view taller than wide
                        scaleType = ImageView.ScaleType.FIT_START
                    setImageBitmap(resizeBitmap)
                } else {
                    // CENTER shows a bitmap that already fits at its natural size, without
                    // stretching it.
                    scaleType = ImageView.ScaleType.CENTER
                    setImageBitmap(bitmap)
                }
            } else {
                // The limits are the parent size multiplied by the ratios on CompOverlayView.
                val maxHeight = ((parent!! as View).height * CompOverlayView.hRatio).roundToInt()
                val maxWidth = ((parent!! as View).width * CompOverlayView.wRatio).roundToInt()
                if(maxHeight == 0 || maxWidth == 0) return
                // This is set for both branches, so the scaled or original bitmap is shown
                // centered at its own size.
                scaleType = ImageView.ScaleType.CENTER
                if (bitmap.width > maxWidth || bitmap.height > maxHeight) {
                    val resizeBitmap: Bitmap = scaleToFit(bitmap, maxWidth, maxHeight)
                    setImageBitmap(resizeBitmap)
                } else {
                    setImageBitmap(bitmap)
                }
            }
        }
    }

    fun showZoomedImage(bitmap: Bitmap, widthRatio: Float) {
        // Only the width is limited, and the height follows the bitmap's proportions. Example: a
        // root width of 1080 with widthRatio 0.5 gives 540, so a 1200x800 bitmap becomes 540x360.
        val maxWidth = (rootView.width * widthRatio).roundToInt()
        if (maxWidth == 0) return
        val resizeRatio = maxWidth.toFloat() / bitmap.width
        var resizeSize = Size(
            (bitmap.width * resizeRatio).roundToInt(),
            (bitmap.height * resizeRatio).roundToInt()
        )

        if (resizeSize.width > maxWidth) {
            val adjResizeRatio = maxWidth.toFloat() / resizeSize.width
            resizeSize = Size(
                (resizeSize.width * adjResizeRatio).roundToInt(),
                (resizeSize.height * adjResizeRatio).roundToInt()
            )
        }
        val resizeBitmap: Bitmap =
            Bitmap.createScaledBitmap(bitmap, resizeSize.width, resizeSize.height, true)
        // FIT_START scales the image to fit inside the view, keeps its proportions and aligns it
        // to the top-left corner.
        scaleType = ImageView.ScaleType.FIT_START
        setImageBitmap(resizeBitmap)
    }

}
