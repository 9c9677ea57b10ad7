/*
 * When the camera reports the full result for the still request, hands control back to the
 * fragment through unlockFocus. Partial results are not handled.
 */
package com.galrevik.dahadaha.screens

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

class CaptureStillPictureCallback(
    private val fragment: ReceiptCaptureActivity.CaptureFragment
) : CameraCaptureSession.CaptureCallback() {

    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        fragment.unlockFocus()
    }
}
