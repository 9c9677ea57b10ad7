/*
 * Checks notifications and surveys reached from the profile of a signed-in user. It covers the
 * unread count on the profile and the navbar badge, marking a notification read by opening it,
 * where each notification's action leads, and answering a survey. Counts are read straight from
 * the API, so expectations follow the stub server's data rather than fixed numbers. tapActionOf
 * finds a row by its message, scrolls it into view and clicks its action view, because rows out of
 * view are not bound.
 */
package com.galrevik.dahadaha.notify

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.NotificationsActivity
import com.galrevik.dahadaha.screens.PromotionDetailActivity
import com.galrevik.dahadaha.screens.ReceiptDetailActivity
import com.galrevik.dahadaha.screens.SurveyActivity
import com.galrevik.dahadaha.views.SurveyBrandView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.api.a
import stubs.api.objects
import stubs.host.Host

/** Notifications (list, unread count, mark read, what a tap opens) and surveys, from the profile. */
class NotificationsTest : AppTest() {

    /**
     * The CDSUUID of the stub sign-in user.
     */
    private val cdsuuid = "5f0c1b2a-7d3e-4c8f-9a61-2b4d6e8f0a13"

    private fun unread() = ApiClient.shared.getNotificationCount(cdsuuid).execute().body()!!.first().unreadCount!!

    private fun notifications() = signedIn().tap("navbar_profileButton").tap("profile_notification_item")

    /**
     * Gives the drawable resource the profile button was last set from, to tell the badge icon
     * from the plain one.
     */
    private fun profileIcon() = shadowOf((driver.view("navbar_profileButton") as ImageButton).drawable).createdFromResId

    private fun shows(id: String, text: String) = assertTrue(driver.texts().toString(), id to text in driver.texts())

    /** Taps the action of the row with this message, scrolling the list to it as the user would. */
    private fun tapActionOf(message: String) {
        // Position of the message in the activity's item list; scrolling there makes the recycler
        // bind that row.
        val at = (driver.activity as NotificationsActivity).items!!.indexOfFirst { it.message == message }
        (driver.view("notifications_recycler") as RecyclerView).scrollToPosition(at)
        driver.follow()
        // The row is found by its description text and id; its parent view holds that row's action
        // view.
        val text = driver.views().filterIsInstance<TextView>().first { driver.idOf(it) == "notificationItem_descriptionText" && it.text == message }
        (text.parent as View).findViewById<View>(R.id.notificationItem_actionText).performClick()
        driver.follow()
    }

    @Test
    fun theUnreadCountShowsInTheProfileAndOnTheBadgeAndOpeningANotificationMarksItRead() {
        signedIn()
        // Right after signing in, the plain signed-in icon shows.
        assertEquals(R.drawable.navbar_profile_button_in, profileIcon())
        val before = unread()
        driver.tap("navbar_profileButton")
        shows("profile_notification_desc", driver.app.getString(R.string.profile_notification_desc, before))
        driver.tap("navbar_backButton")
        // After the profile has been visited and unread count is above zero, the icon switches to
        // the badge form.
        assertEquals(R.drawable.navbar_profile_button_in_badge, profileIcon())

        driver.tap("navbar_profileButton").tap("profile_notification_item")
        shows("notificationItem_descriptionText", "Fişin onaylandı.")
        tapActionOf("Fişin onaylandı.")
        assertTrue(driver.activity is ReceiptDetailActivity)
        assertTrue(driver.texts().toString(), driver.texts().any { it.second.contains("F-000001") })
        // Opening the notification marks it read, so the count drops by one.
        assertEquals(before - 1, unread())

        // Two backs go from the receipt detail to the notifications list, then to the profile,
        // which shows the new count.
        repeat(2) { driver.activity.onBackPressed(); driver.follow() }
        shows("profile_notification_desc", driver.app.getString(R.string.profile_notification_desc, before - 1))
    }

    @Test
    fun aNotificationOpensItsPromotionOrTheWallet() {
        notifications()
        tapActionOf("Günün interneti seni bekliyor!")
        assertTrue(driver.activity is PromotionDetailActivity)
        shows("promotionDetail_titleText", "Her gün 1 GB internet")

        driver.tap("navbar_backButton").tap("navbar_profileButton").tap("profile_notification_item")
        tapActionOf("1 GB internetin cüzdanında, hattına yükle.")
        assertTrue(driver.activity is MainActivity)
        assertTrue(driver.view("actMain_walletButton").isSelected)
        assertTrue(driver.find("actMain_walletFragmentContainer")?.isShown == true)
    }

    @Test
    fun aSurveyIsAnsweredAndSavedOnceEveryQuestionHasAnAnswer() {
        notifications()
        tapActionOf("Kahveni nasıl buldun? Ankete katıl.")
        assertTrue(driver.activity is SurveyActivity)
        shows("survey_headerText", "Kısa bir anket")
        shows("winQr_brandQuestion", "En sevdiğin marka hangisi?")
        val submit = driver.view("survey_submitButton") as Button
        assertFalse(submit.isEnabled)

        // Picking the second brand answers the brand question only.
        driver.views().filterIsInstance<SurveyBrandView>()[1].performClick()
        driver.follow()
        assertFalse("the rating is still unanswered", submit.isEnabled)
        (driver.view("winQr_ratingView") as RatingBar).rating = 4f
        // Submit enables only once both questions have an answer.
        assertTrue(submit.isEnabled)

        driver.tap("survey_submitButton")
        shows("messagePopup_title", driver.app.getString(R.string.survey_save_title))
        driver.tap("messagePopup_primaryButton")
        assertTrue(driver.activity is MainActivity)

        val saved = Host.api!!.rewards.data.a("surveyAnswers").objects.single()
        assertEquals("1/5001", "${saved["SurveyID"]}/${saved["TransactionID"]}")
        // Sorted so question order does not matter. Question 11 holds BrandID 2 and no rating, and
        // question 12 holds rating 4 and no brand.
        assertEquals(listOf("11:2:null", "12:null:4"),
            saved.a("Questions").objects.map { "${it["QuestionID"]}:${it["BrandID"]}:${it["Rating"]}" }.sorted())
    }
}
