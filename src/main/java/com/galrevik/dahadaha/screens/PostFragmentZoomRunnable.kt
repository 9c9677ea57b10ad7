/*
 * As a Runnable, shows one bitmap zoomed by the given scale in one of four post-screen capture
 * views chosen by position. Positions outside 0–3 do nothing. The view is looked up again for each
 * call, and the scale is passed to showZoomedImage unchanged.
 */
package com.galrevik.dahadaha.screens

import android.graphics.Bitmap
import android.view.View

import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.views.CompCaptureView

class PostFragmentZoomRunnable(
    private val position: Int,
    private val scale: Float,
    private val bitmap: Bitmap,
    private val fragment: ReceiptCaptureActivity.PostFragment
) : Runnable {
    override fun run() {
        // Positions 0–3 target capture views 1–4. Only views 3 and 4 are made visible here; views 1
        // and 2 keep their visibility. requireView throws if the fragment has no view.
        when (position) {
            // The image is set before the view is made visible.
            3 -> {
                fragment.requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_4)
                    .showZoomedImage(bitmap, scale)
                fragment.requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_4)
                    .visibility = View.VISIBLE
            }
            2 -> {
                fragment.requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_3).showZoomedImage(bitmap, scale)
                fragment.requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_3).visibility = View.VISIBLE
            }
            // For these positions the view gets the image, but its visibility is left as it was.
            1 -> {
                fragment.requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_2)
                    .showZoomedImage(bitmap, scale)
            }
            0 -> {
                fragment.requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView_1)
                    .showZoomedImage(bitmap, scale)
            }
        }
    }
}
