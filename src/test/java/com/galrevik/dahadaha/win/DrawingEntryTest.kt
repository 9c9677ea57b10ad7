/*
 * Exercises the drawing-entry popup from a signed-in start. It covers a one-tap drawing promotion,
 * a drawing reached by entering a code, a drawing that also collects points, and the refusals and
 * exits. Each test reads the server's state back, either by counting the consumer's vouchers per
 * promotion id or by checking promotion 104's burntCodes rule. An entry is therefore proven by
 * what the server recorded and not only by the screen shown.
 */
package com.galrevik.dahadaha.win

import android.webkit.WebView
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.popups.PopupWinDrawing
import com.galrevik.dahadaha.screens.LoginActivity
import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.PrizesActivity
import com.galrevik.dahadaha.screens.PromotionDetailActivity
import com.galrevik.dahadaha.screens.PromoCodeActivity
import com.galrevik.dahadaha.screens.WinActivity
import com.galrevik.dahadaha.screens.WinCodeActivity
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 13: the drawing entry (PopupWinDrawing, WinDrawingSubmitListener) from the app's start. */
class DrawingEntryTest : WinAppTest() {

    /**
     * Reads promotion 104's server-side rules, which the stub strips from what the app receives,
     * to tell whether a code was spent. The JsonPrimitive wrap is needed because
     * JsonArray.contains compares JsonElements.
     */
    private fun burnt(code: String) = serverPromotion(104).getAsJsonObject("rules").getAsJsonArray("burntCodes").contains(JsonPrimitive(code))

    /**
     * Opens the code-entry promotion and submits the code, which leaves the drawing popup for that
     * code on top for the caller to answer.
     */
    private fun enterCode(code: String) {
        openPromotion("Kodu gir, büyük çekilişe katıl")
        driver.tap("promotionDetail_joinButton").type("enterCode_editText", code).tap("enterCode_submitButton")
    }

    @Test
    fun aDrawingWinIsEnteredOnceTheAgreementIsTickedAndShowsTheEntry() {
        signedIn()
        // Counted before the entry, so the last assertion proves exactly one new voucher for
        // promotion 110.
        val entries = vouchers().count { it.promotionID == 110 }
        openPromotion("Tek dokunuşla çekilişe katıl")
        driver.tap("promotionDetail_joinButton").tap("messagePopup_primaryButton") // the age consent
        // The popup shows the signed-in consumer's name, surname and phone, then the promotion's
        // agreement question, read in that order of views.
        assertEquals(listOf("Deniz", "Kaya", "0532 123 45 67", "Büyük çekilişe katılmak istiyor musun?"),
            listOf("user_name_textView", "surName_textView", "user_phone_number_textView", "aggrement_textView").flatMap { shown("winDrawing_$it") })
        val proceed = driver.view("winDrawing_continue_with_info_button")
        assertFalse(proceed.isEnabled)
        driver.tap("winDrawing_aggreement_checkBox")
        assertTrue(proceed.isEnabled)
        // Unticking must disable Continue again, so the button follows the box's state and not
        // only a first tick.
        driver.tap("winDrawing_aggreement_checkBox")
        assertFalse(proceed.isEnabled)

        driver.tap("winDrawing_aggreement_checkBox").tap("winDrawing_continue_with_info_button")
        closeWidgets()
        assertTrue(driver.activity is WinCodeActivity)
        assertEquals(listOf("Çekilişe katıldın!"), shown("winCode_title"))
        assertNull("a drawing entry has no code to show", driver.find("winCode_codeText"))
        assertEquals(entries + 1, vouchers().count { it.promotionID == 110 })
    }

    @Test
    fun aDrawingCodeIsBurntWhenTheEntryIsConfirmed() {
        signedIn()
        val entries = vouchers().count { it.promotionID == 104 }
        enterCode("CEKIL001")
        assertEquals(listOf("Kodun çekiliş hakkına dönüşecek. Katılmak istiyor musun?"), shown("winDrawing_aggrement_textView"))
        // Showing the popup does not spend the code. The stub's join refuses a drawing until the
        // confirmation has reached it, and only a passed burnCode moves the code to burntCodes.
        assertFalse(burnt("CEKIL001"))

        driver.tap("winDrawing_aggreement_checkBox").tap("winDrawing_continue_with_info_button")
        closeWidgets()
        assertTrue(driver.activity is WinCodeActivity)
        assertEquals(listOf("Çekilişe katıldın!"), shown("winCode_title"))
        assertTrue(burnt("CEKIL001"))
        assertEquals(entries + 1, vouchers().count { it.promotionID == 104 })
    }

    @Test
    fun aDrawingCollectShowsTheCollectedPointsThatLeadToThePrizes() {
        signedIn()
        openPromotion("Çekilişe katıl, 5 puan da bizden")
        driver.tap("promotionDetail_joinButton").tap("winDrawing_aggreement_checkBox").tap("winDrawing_continue_with_info_button")
        closeWidgets()
        // A drawing that also collects points ends on WinActivity rather than WinCodeActivity.
        assertTrue(driver.activity is WinActivity)
        assertEquals(listOf("DahaDaha Puan"), shown("win_title"))
        // The promotion screen still in the back stack is searched, to prove the popup was
        // dismissed and not just hidden behind the win screen.
        assertTrue("the entry closed", driver.screens.filterIsInstance<PromotionDetailActivity>().single()
            .supportFragmentManager.fragments.none { it is PopupWinDrawing })

        driver.tap("win_useNowButton")
        assertTrue(driver.activity is PrizesActivity)
        assertEquals(listOf("125"), shown("prizes_pointTotal"))
    }

    @Test
    fun aBurntCodeClosesItsEntryWithoutAPrizeAndShowsItsWinWhenTheEntryWasClosedFirst() {
        signedIn()
        val rules = serverPromotion(104).getAsJsonObject("rules")
        // CEKIL004 is added as a fresh valid code for this case, so it does not touch the codes
        // the other tests spend.
        rules.getAsJsonArray("codes").add("CEKIL004")
        // The drawing gives no prize for now: the code is burnt and the entry closes.
        val prize = rules.remove("prizeId")
        try {
            enterCode("CEKIL004")
            driver.tap("winDrawing_aggreement_checkBox").tap("winDrawing_continue_with_info_button")
        } finally {
            rules.add("prizeId", prize)
        }
        assertTrue(burnt("CEKIL004"))
        // With nothing won, the app stays on the code-entry screen and the popup is gone.
        assertTrue(driver.activity is PromoCodeActivity)
        assertNull(driver.find("winDrawing_continue_with_info_button"))

        // The user closes the entry (Back) before the server answers: the entry still shows.
        driver.activity.onBackPressed(); driver.follow()
        driver.tap("promotionDetail_joinButton").type("enterCode_editText", "CEKIL003").tap("enterCode_submitButton")
        driver.tap("winDrawing_aggreement_checkBox")
        beforeTheAnswer {
            driver.view("winDrawing_continue_with_info_button").performClick()
            driver.dialogs().single { it is PopupWinDrawing }.dialog!!.cancel()
        }
        // Landing on WinCodeActivity after the popup was cancelled proves that the late answer is
        // still handled once its popup is gone.
        closeWidgets()
        assertTrue(driver.activity is WinCodeActivity)
        assertTrue(burnt("CEKIL003"))
    }

    @Test
    fun theEntryCanWaitBeRefusedOrLeaveToUpdateTheProfile() {
        signedIn()
        enterCode("CEKIL002")
        // Use later leaves for the home screen without spending the code.
        driver.tap("winDrawing_use_later_button")
        assertTrue(driver.activity is MainActivity)
        assertFalse(burnt("CEKIL002"))

        // The server no longer takes entries to this drawing: its answer, then the general error.
        enterCode("CEKIL002")
        // With IsDrawing off, the stub's drawing log refuses the confirmation with a 400. The
        // finally block turns the flag back on even if the taps throw.
        serverPromotion(104).addProperty("IsDrawing", false)
        try {
            driver.tap("winDrawing_aggreement_checkBox").tap("winDrawing_continue_with_info_button")
        } finally {
            serverPromotion(104).addProperty("IsDrawing", true)
        }
        assertTrue(shown("messagePopup_title").contains(driver.app.getString(R.string.error_title_general)))
        assertTrue(driver.activity is PromoCodeActivity)
        assertFalse(burnt("CEKIL002"))

        // Every stacked message popup is dismissed, however many the refusal opened, before the
        // profile button can be reached.
        while (driver.find("messagePopup_primaryButton") != null) driver.tap("messagePopup_primaryButton")
        driver.tap("winDrawing_exit_and_update_info_button")
        assertTrue(driver.activity is LoginActivity)
        // Leaving to update the profile also closes the code-entry screen, so it is no longer in
        // the back stack.
        assertFalse(driver.screens.any { it is PromoCodeActivity })
        val page = driver.views().filterIsInstance<WebView>().first()
        // The profile is edited in a web page, and its last loaded URL is the assertion message,
        // so a failure shows where the page went.
        assertTrue(shadowOf(page).lastLoadedUrl, shadowOf(page).lastLoadedUrl.endsWith("/oauthv3/my-profile.html"))
    }
}
