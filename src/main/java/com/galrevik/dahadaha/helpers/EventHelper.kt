package com.galrevik.dahadaha.helpers

import android.content.Context
import android.os.Bundle
import com.fentavio.storyly.Story
import com.fentavio.storyly.StoryComponent
import com.fentavio.storyly.StoryEmojiComponent
import com.fentavio.storyly.StoryGroup
import com.fentavio.storyly.StoryPollComponent
import com.fentavio.storyly.StoryQuizComponent
import com.fentavio.storyly.StoryRatingComponent
import com.fentavio.storyly.analytics.StorylyEvent
import com.appsflyer.AppsFlyerLib
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.models.VoucherData
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Static helpers that forward app events to AppsFlyer and Firebase Analytics, keyed on
 * App.currentApp.webViewCDSUUID.
 */
class EventHelper {

    companion object {

        const val EVENT_NAME_VIEW_PROMO = "view_promo"
        const val EVENT_NAME_PROMO_WIN = "promo_win"

        fun sendLanraliaEventWithPayload(
            event: String,
            context: Context,
            promotionId: String? = "",
            promotionName: String? = ""
        ) {
        }

        fun sendLanraliaHomeEvent(
            context: Context,
        ) {
        }

        fun sendAppsFlyerAchievementUnlockedEvent(context: Context, voucherData: VoucherData) {
            val parameters: MutableMap<String, Any> = HashMap()
            // A null promotionID becomes "-1"; the value is always sent as a string, so 42 is sent
            // as "42".
            parameters["promo_id"] = "${voucherData.promotionID ?: -1}"
            parameters["prize_id"] = voucherData.prizeId ?: ""
            parameters["prize_type"] = voucherData.prizeTypeName ?: ""
            // user_ID is left out rather than sent empty while the UUID is unknown, because the
            // map holds only non-null values.
            App.currentApp.webViewCDSUUID?.let {
                parameters["user_ID"] = it
            }

            AppsFlyerLib.getInstance().logEvent(context, "af_level_achieved", parameters)
        }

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
         * Any exception thrown while logging is dropped, so an analytics failure never reaches the
         * caller.
         */
        fun sendCodeSubmitFirebaseEvent(context: Context, promoID: Int) {
            try {
                FirebaseAnalytics.getInstance(context).let {
                    val bundle = Bundle()
                    bundle.putInt("promo_id", promoID)
                    // putString accepts null, so user_ID can be present with a null value.
                    bundle.putString("user_ID", App.currentApp.webViewCDSUUID)
                    it.logEvent("code_submit", bundle)
                }
            } catch (e: Exception) {

            }
        }

        /**
         * Only the four Storyly event names below are forwarded, and any other name is ignored.
         * groupID and storyID are added only when the matching object is non-null.
         */
        fun sendStorylyEvent(
            event: StorylyEvent, storyGroup: StoryGroup?, story: Story?, context: Context
        ) {
            when (event.name) {
                "StoryCountdownReminderRemoved" -> {
                    FirebaseAnalytics.getInstance(context).let { firebaseAnalytics ->
                        val bundle = Bundle()
                        storyGroup?.let { bundle.putInt("groupID", it.id) }
                        story?.let { bundle.putInt("storyID", it.id) }
                        bundle.putString("story_type", "countdown")
                        bundle.putString("reminder", "off")
                        bundle.putString("cds_hashed_uuid", App.currentApp.webViewCDSUUID)
                        firebaseAnalytics.logEvent("story_engagement", bundle)
                    }
                }

                "StoryCountdownReminderAdded" -> {
                    FirebaseAnalytics.getInstance(context).let { firebaseAnalytics ->
                        val bundle = Bundle()
                        storyGroup?.let { bundle.putInt("groupID", it.id) }
                        story?.let { bundle.putInt("storyID", it.id) }
                        bundle.putString("story_type", "countdown")
                        bundle.putString("reminder", "on")
                        bundle.putString("cds_hashed_uuid", App.currentApp.webViewCDSUUID)
                        firebaseAnalytics.logEvent("story_engagement", bundle)
                    }
                }

                "StoryImpression" -> {
                    FirebaseAnalytics.getInstance(context).let { firebaseAnalytics ->
                        val bundle = Bundle()
                        storyGroup?.let { bundle.putInt("groupID", it.id) }
                        story?.let { bundle.putInt("storyID", it.id) }
                        bundle.putString("cds_hashed_uuid", App.currentApp.webViewCDSUUID)
                        firebaseAnalytics.logEvent("story_open", bundle)
                    }
                }

                "StoryCTAClicked" -> {
                    FirebaseAnalytics.getInstance(context).let { firebaseAnalytics ->
                        val bundle = Bundle()
                        storyGroup?.let { bundle.putInt("groupID", it.id) }
                        story?.let { bundle.putInt("storyID", it.id) }
                        bundle.putString("story_type", "link")
                        bundle.putString("cds_hashed_uuid", App.currentApp.webViewCDSUUID)
                        firebaseAnalytics.logEvent("story_engagement", bundle)
                    }
                }
            }
        }

        /**
         * Logs an interactive component's answer as a survey engagement. The answer is the
         * component's customPayload, and any other component type sends an empty answer.
         */
        fun sendStorylyEventWithTrackingID(
            storyGroup: StoryGroup, story: Story, storyComponent: StoryComponent, context: Context
        ) {
            val answer = when (storyComponent) {
                is StoryQuizComponent -> storyComponent.customPayload
                is StoryRatingComponent -> storyComponent.customPayload
                is StoryEmojiComponent -> storyComponent.customPayload
                is StoryPollComponent -> storyComponent.customPayload
                else -> ""
            }
            FirebaseAnalytics.getInstance(context).let { firebaseAnalytics ->
                val bundle = Bundle()
                bundle.putInt("groupID", storyGroup.id)
                bundle.putInt("storyID", story.id)
                bundle.putString("story_type", "survey")
                bundle.putString("answer", answer)
                bundle.putString("cds_hashed_uuid", App.currentApp.webViewCDSUUID)
                firebaseAnalytics.logEvent("story_engagement", bundle)
            }
        }
    }
}
