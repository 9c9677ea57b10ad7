/*
 * As a Runnable, shows the first bitmap in the post screen's main capture view and then makes that
 * view visible.
 */
package com.galrevik.dahadaha.screens

import android.graphics.Bitmap
import android.view.View

import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.views.CompCaptureView

  class PostFragmentShowImageRunnable(
          private val bitmaps: List<Bitmap>,
          private val fragment: ReceiptCaptureActivity.PostFragment
  ) : Runnable {
      override fun run() {
          // bitmaps must not be empty, since index 0 throws otherwise; requireView throws if the
          // fragment has no view.
          fragment.requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView)
                  .showImage(bitmaps[0])
          fragment.requireView().findViewById<CompCaptureView>(R.id.receiptPost_captureView)
                  .visibility = View.VISIBLE
      }
  }
