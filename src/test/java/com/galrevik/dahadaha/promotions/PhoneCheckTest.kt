/*
 * Drives the SMS phone check that some promotions and codes require before their prize, and what
 * each path leads to afterwards. Each test reaches the msisdn popup by joining a promotion or
 * entering a code. It confirms the popup, then reads the code the rewards server printed through
 * `smsCode` and submits it on the OTP screen. Outcomes covered are a voucher, points, a drawing or
 * comment win, a refusal when the code was burnt meanwhile, and no win event when the burn yields
 * nothing. Some tests change the server's promotion JSON through `serverPromotion` before joining.
 */
package com.galrevik.dahadaha.promotions

import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.models.BurnCodeRequest
import com.galrevik.dahadaha.models.CheckOtpRequest
import com.galrevik.dahadaha.models.VerifyMsisdnRequest
import com.galrevik.dahadaha.notify.RecordedAnalytics
import com.galrevik.dahadaha.popups.CommentActivity
import com.galrevik.dahadaha.screens.BaseActivity
import com.galrevik.dahadaha.screens.OtpActivity
import com.galrevik.dahadaha.screens.PromotionDetailActivity
import com.galrevik.dahadaha.screens.WinActivity
import com.galrevik.dahadaha.screens.WinCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 12: the phone check, PopupMsisdn then OtpActivity, and what follows it. */
class PhoneCheckTest : PromoTest() {

    /**
     * Feedback widgets that open after the submit are closed, so the caller sees the screen the
     * answer led to.
     */
    private fun submitSms(code: String) = enter("otp_editText", code).tap("otp_submitButton").let { dismissFeedback() }

    @Test
    fun aDirectWinPromotionAsksForTheSmsCodeThenWins() {
        signedIn()
        open(108)
        join()
        assertEquals(listOf("We will send a code by SMS to 0532 123 45 67."), texts("msisdnPopup_message"))
        driver.tap("msisdnPopup_primaryButton")
        assertOn(OtpActivity::class.java)
        enter("otp_editText", "123")
        // Three digits keep the submit button disabled, so a code needs more characters before it
        // can be sent.
        assertFalse(driver.view("otp_submitButton").isEnabled)

        val sent = smsCode()
        // Chooses a code that surely differs from the one sent: 1111 when the server sent 0000,
        // otherwise 0000.
        submitSms(if (sent == "0000") "1111" else "0000")
        assertEquals(listOf("Kod hatalı", "Girdiğin doğrulama kodu hatalı ya da süresi geçmiş."), texts("messagePopup_title") + texts("messagePopup_message"))
        // The resend makes the server print a new code, and `smsCode` returns the last printed
        // one.
        driver.tap("messagePopup_primaryButton").tap("otp_resendButton")
        submitSms(smsCode())
        assertOn(WinCodeActivity::class.java)
        // The voucher must have the promotion's prefix and also exist among the consumer's
        // vouchers on the server.
        assertTrue(won().voucher!!.startsWith("KHV-") && won().voucher in vouchersOnServer())
    }

    @Test
    fun closingThePhoneCheckWhileTheCodeIsSentLeavesThePromotionUsable() {
        signedIn()
        open(108)
        join()
        // The popup is confirmed and then cancelled inside `beforeTheAnswer`, with its dialog
        // closed right after the tap.
        beforeTheAnswer {
            driver.view("msisdnPopup_primaryButton").performClick()
            driver.dialogs().single().dialog!!.cancel()
        }
        assertOn(PromotionDetailActivity::class.java)
        // The detail screen must accept input again after the cancel.
        assertTrue((driver.activity as BaseActivity).isInteractionEnable)
    }

    @Test
    fun aDirectCollectPromotionCollectsAfterTheSmsCode() {
        // Reads the consumer's balance straight from the server: the first collection's only point
        // result.
        fun points() = ApiClient.shared.getCollections(CONSUMER).execute().body()!![0].pointResult!!.single().amount!!
        val before = points()
        signedIn()
        open(112)
        join().tap("msisdnPopup_primaryButton")
        submitSms(smsCode())
        assertOn(WinActivity::class.java)
        assertEquals(15 to 112, won().amount to won().promotionID)
        // The win screen's 15 points were added to the balance on the server as well.
        assertEquals(before + 15, points())
    }

    @Test
    fun aDrawingCollectAndACommentWinAskForTheSmsCodeFirstThenReachTheirWin() {
        // Marks both promotions as needing the phone check on the server, so their joins open the
        // msisdn popup first.
        listOf(109, 113).forEach { serverPromotion(it).addProperty("GSMVerificationRequired", 1) }
        signedIn()
        open(113)
        join().tap("msisdnPopup_primaryButton")
        submitSms(smsCode())
        // A drawing win continues only after its agreement box is ticked.
        driver.tap("winDrawing_aggreement_checkBox").tap("winDrawing_continue_with_info_button")
        dismissFeedback()
        assertOn(WinActivity::class.java)
        assertEquals(5 to 113, won().amount to won().promotionID)

        open(109)
        join().tap("msisdnPopup_primaryButton")
        submitSms(smsCode())
        assertOn(CommentActivity::class.java)
        enter("editTextComment", "Harika bir kampanya, kahveler çok güzel!").tap("buttonCommentSend")
        dismissFeedback()
        assertOn(WinCodeActivity::class.java)
        assertEquals(109, won().promotionID)
    }

    @Test
    fun aCodeUsedElsewhereMeanwhileIsRefusedAfterTheSmsCode() {
        signedIn().tap("actMain_enterCodeButton")
        enter("enterCode_editText", "SNM20002").tap("enterCode_submitButton")
        // The first tap accepts the code's age consent, and the second confirms the phone number.
        driver.tap("messagePopup_primaryButton").tap("msisdnPopup_primaryButton")
        // Read now, because the other consumer's request below prints a newer code, which
        // `smsCode` would return instead.
        val mine = smsCode()

        // Someone else burns the code while the SMS is on its way.
        val other = "7d3e5f0c-1b2a-4c8f-9a61-000000000002"
        ApiClient.shared.verifyMsisdn(VerifyMsisdnRequest().apply { cdsuuid = other; msisdn = "5329876543"; promotionID = 102 }).execute()
        // This `smsCode` call gets the code sent to the other consumer, printed by the verify call
        // just before.
        val token = ApiClient.shared.checkOtp(CheckOtpRequest().apply { cdsuuid = other; pincode = smsCode(); promotionID = 102 }).execute().body()!!.token
        ApiClient.shared.burnCode(BurnCodeRequest().apply { cdsuuid = other; configurationID = "CFG-102"; pincode = "SNM20002"; this.token = token }).execute()

        // The user's own code is still correct, but the burn is refused because the entered code
        // is already used.
        submitSms(mine)
        assertEquals(listOf("Bu kod daha önce kullanıldı."), texts("messagePopup_message"))
    }

    @Test
    @Config(shadows = [RecordedAnalytics::class])
    fun aBurnAfterTheSmsCodeThatWinsAndCollectsNothingIsNoPrizeWin() {
        val rules = serverPromotion(102).getAsJsonObject("rules")
        // Without its prize id the burn wins nothing; the id is put back once the submit is done.
        val prize = rules.remove("prizeId")
        signedIn().tap("actMain_enterCodeButton")
        enter("enterCode_editText", "SNM20003").tap("enterCode_submitButton")
        driver.tap("messagePopup_primaryButton").tap("msisdnPopup_primaryButton")
        // Drops events logged so far, so the checks below see only those from the submit.
        RecordedAnalytics.events.clear()
        submitSms(smsCode())
        rules.add("prizeId", prize)
        assertTrue(RecordedAnalytics.events.any { it.first == "code_submit" })
        assertFalse(RecordedAnalytics.events.any { it.first == "promo_win" })
    }
}
