package app.callbacks

import com.galrevik.dahadaha.helpers.EventHelper
import com.galrevik.dahadaha.screens.OtpActivity

/** Sends the code_submit event for the OTP screen's promotion once the delay has passed */
class CodeSubmitDelayAction(
    private val activity: OtpActivity
) : Runnable {

    override fun run() {
        EventHelper.sendCodeSubmitFirebaseEvent(activity, activity.promotionId)
    }
}
