/*
 * Handles clicks on the crop screen by action code. 1 reports cancellation to the owning activity.
 * 0 crops the activity's current capture through the cropper view and passes the bitmap on.
 */
package com.galrevik.dahadaha.screens

import android.view.View

import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.views.CompCropperView

class CropFragmentClickListener(
    private val action: Int,
    private val fragment: ReceiptCaptureActivity.CropFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            1 -> {
                fragment.getReceiptActivity()?.onCropCancelled()
            }
            0 -> {
                val cropperView =
                    fragment.requireView().findViewById<CompCropperView>(R.id.receiptCrop_cropperView)
                // A null activity hands null to the cropper, and a null cropped bitmap is dropped
                // without forwarding anything.
                val capturedImage = cropperView.getCroppedBitmap(fragment.getReceiptActivity()?.currentCapture)
                if (capturedImage != null) {
                    fragment.getReceiptActivity()?.onCropped(capturedImage)
                }
            }
        }
    }
}
