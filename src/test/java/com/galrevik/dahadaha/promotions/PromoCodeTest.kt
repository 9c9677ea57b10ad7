/*
 * Covers the code entry screen and the cap code screen through the `submit` helper, which types a
 * code, sends it and closes any feedback widget. Each code on the stub server leads to a different
 * outcome: a voucher, a refusal message, the drawing popup, points, or age consent followed by the
 * phone check. The cap test depends on the server already holding one cap for promotion 103, so
 * the first cap entered completes the pair. The last test opens screens with only a promotion id
 * and checks that they fetch it or show an error.
 */
package com.galrevik.dahadaha.promotions

import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.popups.PopupCap
import com.galrevik.dahadaha.popups.PopupWinDrawing
import com.galrevik.dahadaha.screens.OtpActivity
import com.galrevik.dahadaha.screens.PromoCodeActivity
import com.galrevik.dahadaha.screens.PromoCodeCapActivity
import com.galrevik.dahadaha.screens.WinActivity
import com.galrevik.dahadaha.screens.WinCodeActivity
import com.galrevik.dahadaha.screens.WinQrActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 10 and 11: entering a code, and entering cap codes. */
class PromoCodeTest : PromoTest() {

    private fun submit(code: String) = enter("enterCode_editText", code).tap("enterCode_submitButton").let { dismissFeedback() }

    @Test
    fun aCodeEnteredFromTheHomeTabWinsItsPrize() {
        signedIn().tap("actMain_enterCodeButton")
        enter("enterCode_editText", "KOD1000")
        // Seven characters keep the button disabled; the eight-character code below is accepted.
        assertFalse(driver.view("enterCode_submitButton").isEnabled)
        submit("KOD10002")
        assertOn(WinCodeActivity::class.java)
        assertTrue(won().voucher!!.startsWith("KHV-") && won().voucher in vouchersOnServer())

        // A code whose prize is a drawing entry, of a promotion that has no drawing: one win screen.
        val drawing = serverPromotion(104)
        // The promotion is marked as having no drawing only for this submit and restored right
        // after, before the assertions.
        drawing.addProperty("IsDrawing", false)
        backHome().tap("actMain_enterCodeButton")
        submit("CEKIL003")
        drawing.addProperty("IsDrawing", true)
        // Only one win screen is in the stack, so the drawing prize did not open a second one.
        assertEquals(1, driver.screens.count { it is WinCodeActivity })
        assertOn(WinCodeActivity::class.java)
        assertEquals(104, won().promotionID)
    }

    @Test
    fun aRefusedCodeShowsTheServersErrorAndTheRulesOfTheCodeComeBeforeTheBurn() {
        signedIn().tap("actMain_enterCodeButton")
        // A code the server already counts as used.
        submit("KOD10000")
        assertEquals(listOf("Kod kullanılmış", "Bu kod daha önce kullanıldı."), texts("messagePopup_title") + texts("messagePopup_message"))
        driver.tap("messagePopup_primaryButton")
        submit("ABC12345")
        assertEquals(listOf("Girdiğin kod geçerli değil. Kontrol edip yeniden dene."), texts("messagePopup_message"))
        driver.tap("messagePopup_primaryButton")
        assertOn(PromoCodeActivity::class.java)

        // A drawing code goes to the drawing popup, with the code.
        submit("CEKIL001")
        // The drawing popup holds the code that was entered.
        assertEquals("CEKIL001", (driver.dialogs().single() as PopupWinDrawing).givenPincode)
        driver.dialogs().single().dismiss()

        // A points code gives its points.
        submit("PUAN0001")
        assertOn(WinActivity::class.java)
        assertEquals(25, won().amount)

        // Age consent, then the SMS check, then the burn.
        backHome().tap("actMain_enterCodeButton")
        submit("SNM20001")
        assertEquals(listOf("I confirm that I am 18 years old or older."), texts("messagePopup_message"))
        driver.tap("messagePopup_primaryButton").tap("msisdnPopup_primaryButton")
        // The OTP screen carries the entered code, which the burn after the SMS check needs.
        assertEquals("SNM20001", (driver.activity as OtpActivity).intent.getStringExtra("enteredPincode"))
        enter("otp_editText", smsCode()).tap("otp_submitButton")
        dismissFeedback()
        assertOn(WinQrActivity::class.java)
        assertTrue(won().voucher!!.startsWith("SNM-") && won().voucher in vouchersOnServer())
    }

    @Test
    fun capCodesFillTheTwoCapsAndTheSecondWinsThePrize() {
        signedIn()
        open(103)
        join()
        // One cap is already counted on the server, so the first cap entered here completes the
        // pair.
        assertEquals(listOf("1 kapak kodu daha girersen, bu iş tamam!"), texts("promo_code_cap_title_text"))
        enter("enterCode_cap_editText", "KAPAK001").tap("enterCode_cap_submitButton")
        dismissFeedback()
        assertOn(WinQrActivity::class.java)
        assertTrue(won().voucher!!.startsWith("ICE-") && won().voucher in vouchersOnServer())

        // The first cap of the next two: entered on the code screen, it shows the caps popup.
        backHome().tap("actMain_enterCodeButton")
        // One code of a fresh pair, entered on the general code screen, opens the caps popup
        // instead of a win.
        submit("KAPAK002")
        assertEquals(103, (driver.dialogs().single() as PopupCap).voucherData!!.promotionID)
        driver.tap("popup_cap_primary_button")
        assertOn(PromoCodeCapActivity::class.java)
        // After that cap, again only one cap is missing.
        assertEquals(listOf("1 kapak kodu daha girersen, bu iş tamam!"), texts("promo_code_cap_title_text"))
        enter("enterCode_cap_editText", "KAPAK003").tap("enterCode_cap_submitButton")
        dismissFeedback()
        assertOn(WinQrActivity::class.java)

        open(103)
        join()
        // After a win the count restarts, so the screen asks for a first cap again.
        assertEquals(listOf("Hediyeni kazanmak için ilk kapak kodunu gir."), texts("promo_code_cap_title_text"))
    }

    @Test
    fun screensGivenOnlyAPromotionIdFetchItOrShowTheError() {
        home()
        // As the caps popup's "Promotion details" and "Enter the next cap" open them.
        App.currentApp.navigateToPromotionDetail(null, App.currentApp.packageName, 103)
        driver.follow()
        assertEquals(listOf("İki kapak kodu topla, içecek kazan"), texts("promotionDetail_titleText"))
        // The id 999 matches no promotion on the server, so the cap screen opens and shows the
        // error popup.
        App.currentApp.navigateToCapPromoCodeScreen(App.currentApp.packageName, null, 999)
        driver.follow()
        assertOn(PromoCodeCapActivity::class.java)
        assertEquals(listOf("Something went wrong"), texts("messagePopup_title"))
    }
}
