/*
 * Sends analytics events to three backends (Lanralia tracking, AppsFlyer and Firebase Analytics)
 * through static companion methods that each build a payload and fire one event. The AppsFlyer and
 * Firebase methods also read the shared App.currentApp.webViewCDSUUID as the user ID. Every send
 * needs a Context, and no state is kept between calls.
 */
package com.galrevik.dahadaha.helpers

import android.content.Context
import android.os.Bundle
import co.lanralia.feedback.Lanralia
import com.appsflyer.AppsFlyerLib
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.models.VoucherData
import com.google.firebase.analytics.FirebaseAnalytics

class EventHelper {

    companion object {

        const val EVENT_NAME_VIEW_PROMO = "view_promo"
        const val EVENT_NAME_PROMO_WIN = "promo_win"

        /**
         * Null promotion values become empty strings through orEmpty, so the tracked map always
         * holds both promotion_id and promotion_name.
         */
        fun sendLanraliaEventWithPayload(
            event: String,
            context: Context,
            promotionId: String? = "",
            promotionName: String? = ""
        ) {
            Lanralia.track(event, hashMapOf("promotion_id" to promotionId.orEmpty(), "promotion_name" to promotionName.orEmpty()), context = context)
        }

        fun sendLanraliaHomeEvent(
            context: Context,
        ) {
            Lanralia.track("home", context = context)
        }

        /**
         * A missing promotionID is sent as the string -1 and missing prize fields as empty
         * strings. user_ID is left out, rather than sent empty, when no CDSUUID is set.
         */
        fun sendAppsFlyerAchievementUnlockedEvent(context: Context, voucherData: VoucherData) {
            val parameters: MutableMap<String, Any> = HashMap()
            parameters["promo_id"] = "${voucherData.promotionID ?: -1}"
            parameters["prize_id"] = voucherData.prizeId ?: ""
            parameters["prize_type"] = voucherData.prizeTypeName ?: ""
            App.currentApp.webViewCDSUUID?.let {
                parameters["user_ID"] = it
            }

            AppsFlyerLib.getInstance().logEvent(context, "af_level_achieved", parameters)
        }

        /**
         * Builds the same payload and logs the same af_level_achieved event name as
         * sendAppsFlyerAchievementUnlockedEvent.
         */
        fun sendAppsFlyerLevelAchieved(context: Context, voucherData: VoucherData) {
            val parameters: MutableMap<String, Any> = HashMap()
            parameters["promo_id"] = "${voucherData.promotionID ?: -1}"
            parameters["prize_id"] = voucherData.prizeId ?: ""
            parameters["prize_type"] = voucherData.prizeTypeName ?: ""
            App.currentApp.webViewCDSUUID?.let {
                parameters["user_ID"] = it
            }

            AppsFlyerLib.getInstance().logEvent(context, "af_level_achieved", parameters)
        }

        /**
         * Any exception from getting the Firebase instance or logging is swallowed, so a failed
         * send never reaches the caller; user_ID is put as null when no CDSUUID exists.
         */
        fun sendCodeSubmitFirebaseEvent(context: Context, promoID: Int) {
            try {
                FirebaseAnalytics.getInstance(context).let {
                    val bundle = Bundle()
                    bundle.putInt("promo_id", promoID)
                    bundle.putString("user_ID", App.currentApp.webViewCDSUUID)
                    it.logEvent("code_submit", bundle)
                }
            } catch (e: Exception) {

            }
        }
    }
}
