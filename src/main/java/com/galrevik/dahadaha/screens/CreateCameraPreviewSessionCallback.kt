/*
 * Starts the repeating preview once the capture session is configured. It stores the session on
 * the fragment and sets auto control mode, auto focus, the fragment's chosen FPS range and the
 * flash mode on the shared preview builder. It then builds the request and submits it with the
 * fragment's capture callback and background handler. A failed configuration is ignored.
 */
package com.galrevik.dahadaha.screens

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest

class CreateCameraPreviewSessionCallback(
    private val fragment: ReceiptCaptureActivity.CaptureFragment
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
        // The camera is already closed
        if (fragment.cameraDevice == null) {
            return
        }
        // When the session is ready, we start displaying the preview.
        fragment.captureSession = cameraCaptureSession
        try {
            // previewRequestBuilder must exist before the session is configured; the !! throws
            // otherwise.
            fragment.previewRequestBuilder!!.set(
                CaptureRequest.CONTROL_MODE,
                CameraMetadata.CONTROL_MODE_AUTO
            )
            fragment.previewRequestBuilder!!.set(
                CaptureRequest.CONTROL_AF_MODE,
                CameraMetadata.CONTROL_AF_MODE_AUTO
            )
            fragment.previewRequestBuilder!!.set(
                CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                fragment.chooseFpsRange()
            )
            // Flash is applied after the other controls. The built request is kept in
            // previewRequest on the fragment.
            fragment.updateFlashMode()
            fragment.previewRequest = fragment.previewRequestBuilder!!.build()
            fragment.captureSession!!.setRepeatingRequest(
                fragment.previewRequest!!,
                fragment.captureCallback,
                fragment.backgroundHandler
            )
        } catch (e: CameraAccessException) {
            // An access error only prints its trace, leaving the session stored with no preview
            // running.
            e.printStackTrace()
        }
    }

    override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {}
}
