/*
 * Drives a still-capture state machine from camera2 results: partial and total results both go
 * through process, which reads and advances the fragment's shared captureState. State 0 is the
 * running preview and is ignored. State 1 waits for autofocus to lock, 2 waits for precapture to
 * start and 3 waits for it to finish. State 4 is set just before captureStillPicture is called.
 * This callback never enters 1 or 2 itself; it only moves on from them to runPrecaptureSequence or
 * to the still capture.
 */
package com.galrevik.dahadaha.screens

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

class CaptureFragmentCaptureCallback(
    private val fragment: ReceiptCaptureActivity.CaptureFragment
) : CameraCaptureSession.CaptureCallback() {

    /**
     * Partial results are processed too, so a state change can be acted on before the frame's full
     * result arrives.
     */
    override fun onCaptureProgressed(
        session: CameraCaptureSession,
        request: CaptureRequest,
        partialResult: CaptureResult
    ) {
        process(partialResult)
    }

    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        process(result)
    }

    /**
     * State 4 and any unlisted value fall through and do nothing. Setting 4 before
     * captureStillPicture therefore stops later results from starting a second capture until
     * captureState changes again.
     */
    fun process(result: CaptureResult) {
        when (fragment.captureState) {
            0 -> {
                // We have nothing to do when the camera preview is working normally.
            }
            // Waiting for the focus to lock
            1 -> {
                // A device that reports no AF state can never report a lock, so the picture is
                // taken at once rather than waiting forever.
                val afState = result.get(CaptureResult.CONTROL_AF_STATE) ?: run {
                    fragment.captureState = 4
                    fragment.captureStillPicture()
                    return
                }

                // Only the two locked states end the focus wait; any other AF state leaves
                // captureState at 1 for the next result.
                if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                    CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState
                ) {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // Converged or unreported exposure needs no precapture, so the still is
                    // captured now; otherwise the precapture sequence runs first.
                    if (aeState == null || CaptureResult.CONTROL_AE_STATE_CONVERGED == aeState) {
                        fragment.captureState = 4
                        fragment.captureStillPicture()
                    } else {
                        fragment.runPrecaptureSequence()
                    }
                }
            }
            // Waiting for the precapture sequence to start
            2 -> {
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                // Accepting FLASH_REQUIRED and CONVERGED as well ends this wait even if no result
                // ever shows PRECAPTURE.
                if (aeState == null ||
                    aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                    aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED ||
                    aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                ) {
                    fragment.captureState = 3
                }
            }
            // Waiting for the precapture sequence to finish
            3 -> {
                // CONTROL_AE_STATE can be null on some devices
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                // Any AE state except PRECAPTURE, or none at all, ends the wait and takes the
                // picture.
                if (aeState == null ||
                    aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                ) {
                    fragment.captureState = 4
                    fragment.captureStillPicture()
                }
            }
        }
    }
}
