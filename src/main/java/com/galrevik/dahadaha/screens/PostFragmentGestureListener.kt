/*
 * On a double tap, switches the post screen's scroll view between 32% and 65% of its constraint
 * width. It then redraws the capture views for the new width and requests a new layout.
 */
package com.galrevik.dahadaha.screens

import android.view.GestureDetector
import android.view.MotionEvent

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

import com.galrevik.dahadaha.R

import android.graphics.Bitmap

class PostFragmentGestureListener(
    private val bitmaps: MutableList<Bitmap>,
    private val fragment: ReceiptCaptureActivity.PostFragment
) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent?): Boolean {
        val layoutParams = fragment.requireView()
            .findViewById<NestedScrollView>(R.id.receiptPost_scrollView).layoutParams as ConstraintLayout.LayoutParams
        // Any width other than exactly .32f switches to .32f. So from 0.32 the next value is 0.65,
        // and from 0.65 or anything else it is 0.32.
        val newValue = if(layoutParams.matchConstraintPercentWidth == .32f) .65f else .32f
        layoutParams.matchConstraintPercentWidth = newValue
        fragment.showCaptureViews(bitmaps, newValue)
        fragment.requireView().findViewById<NestedScrollView>(R.id.receiptPost_scrollView).requestLayout()
        // The superclass returns false, so the double tap is not reported as consumed.
        return super.onDoubleTap(e)
    }

}
