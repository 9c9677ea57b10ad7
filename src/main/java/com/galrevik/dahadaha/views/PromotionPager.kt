/*
 * A ViewPager that lets neighbouring pages show through its padding and serves as its own page
 * transformer. Init sets a 40 dp page margin as the side padding, with half that on top and
 * bottom, and keeps three offscreen pages. transformPage insets each page by a third of the margin
 * and enlarges pages near the anchor position.
 */
package com.galrevik.dahadaha.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.jvm.JvmOverloads

class PromotionPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs), ViewPager.PageTransformer {
  private var pageMargin: Int
  var minScale = .9f
  var transformEnabled: Boolean
  var anchorPosition = 0f

  init {
    clipChildren = false
    clipToPadding = false
    overScrollMode = View.OVER_SCROLL_NEVER
    transformEnabled = true
    super.setPageTransformer(false, this)
    offscreenPageLimit = 3
    pageMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40f, resources.displayMetrics).toInt()
    setPadding(pageMargin, pageMargin / 2, pageMargin, pageMargin / 2)
  }

  /**
   * Stores the value for transformPage and applies it as padding on all four sides, without
   * calling super.
   */
  override fun setPageMargin(marginPixels: Int) {
    pageMargin = marginPixels
    setPadding(marginPixels, marginPixels, marginPixels, marginPixels)
  }

  override fun transformPage(page: View, currentPosition: Float) {
    if (pageMargin > 0 && transformEnabled) {
      page.setPadding(pageMargin / 3, pageMargin / 3, pageMargin / 3, pageMargin / 3)
      // anchor to the first position seen between 0 and 1

      if (anchorPosition == 0f && currentPosition > 0 && currentPosition < 1) {
        anchorPosition = currentPosition
      }

      val relativePosition = currentPosition - anchorPosition

      val distance = Math.abs(relativePosition)
      // Pages one or more positions from the anchor are left unchanged. The anchored page scales
      // to 1 + anchorPosition, and pages in between interpolate: an anchor of 0.2 at distance 0.5
      // gives a scale of 1.1.
      if (relativePosition <= -1.0f || relativePosition >= 1.0f) {
      } else if (relativePosition == 0f) {
        page.scaleX = 1 + anchorPosition
        page.scaleY = 1 + anchorPosition
        page.alpha = 1f
      } else {
        page.scaleX = 1 + (1 - distance) * anchorPosition
        page.scaleY = 1 + (1 - distance) * anchorPosition

      }
    }
  }

}
