/*
 * Callback for the resend request whose onResult ignores the response, so resending gives no
 * feedback on the screen.
 */
package com.galrevik.dahadaha.screens

import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.models.OtpDataResponse
import retrofit2.Response

class ResendCallback : ApiCallback<OtpDataResponse?>() {
    override fun onResult(response: Response<OtpDataResponse?>?) {
    }
}
