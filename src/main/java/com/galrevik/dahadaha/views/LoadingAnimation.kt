/*
 * Plays a looping loading animation as this image view's background, built once at construction
 * from a 7x7 sprite sheet resource. The sheet is scaled to a square, cut into 49 equal frames in
 * row-major order, and each frame is shown for 40 ms.
 */
package com.galrevik.dahadaha.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.galrevik.dahadaha.R
import kotlin.jvm.JvmOverloads

class LoadingAnimation @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatImageView(context, attrs, defStyleAttr) {

  init {
    var bitmapImage = BitmapFactory.decodeResource(context.resources, R.drawable.loading_anim)
    // Rounds the width down to a multiple of 7 so that frames tile exactly. For example, 705 px
    // becomes 700, giving 100 px frames. The height is forced to the same size.
    val size = bitmapImage.width / 7 * 7
    bitmapImage = Bitmap.createScaledBitmap(bitmapImage, size, size, true)
    val w = bitmapImage.width / 7
    val h = bitmapImage.height / 7

    // split the 7x7 sprite sheet into single frames, row by row
    val bitmaps = arrayOfNulls<Bitmap>(49)
    var num = 0
    (0..6).forEach { i ->
      (0..6).forEach { j ->
        bitmaps[num] = Bitmap.createBitmap(bitmapImage, j * w, i * h, w, h)
        num++
      }
    }

    val drawable = AnimationDrawable()
    // Loops until stopped, and starts right away in init.
    drawable.isOneShot = false

    var i = 0
    while (i < 49) {           // Set durations as you need.
      drawable.addFrame(BitmapDrawable(resources, bitmaps[i]), 40)
      i++
    }
    background = drawable
    drawable.start()
  }
}
