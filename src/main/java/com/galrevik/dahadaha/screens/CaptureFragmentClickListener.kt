/*
 * Routes clicks on the capture screen by an action code fixed at construction. 3 forwards to
 * onCaptureTapped, 2 toggles the torch, 1 goes back a step and 0 shows the post step. Codes
 * without a branch do nothing.
 */
package com.galrevik.dahadaha.screens

import android.view.View

class CaptureFragmentClickListener(
    private val action: Int,
    private val fragment: ReceiptCaptureActivity.CaptureFragment
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            3 -> {
                // When getReceiptActivity returns null, the safe call skips the action.
                fragment.getReceiptActivity()?.onCaptureTapped()
            }
            2 -> {
                // The flash can only be toggled while the preview is running
                if (fragment.captureState == 0) {
                    // The view's selected state holds the torch setting. The preview request must
                    // be rebuilt and resubmitted as the repeating request for the change to reach
                    // the camera.
                    view.isSelected = !view.isSelected
                    fragment.torchOn = view.isSelected
                    fragment.updateFlashMode()
                    fragment.previewRequest = fragment.previewRequestBuilder!!.build()
                    // The non-null assertions throw if the builder or session has not been set up.
                    fragment.captureSession!!.setRepeatingRequest(
                        fragment.previewRequest!!,
                        fragment.captureCallback,
                        fragment.backgroundHandler
                    )
                }
            }
            1 -> {
                fragment.getReceiptActivity()?.handlePrevStep()
            }
            0 -> {
                fragment.getReceiptActivity()?.showPostStep()
            }
        }
    }
}
