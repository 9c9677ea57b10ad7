package com.galrevik.dahadaha.wallet

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.PromoRedeemActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.host.ReviewCard

class RedeemTest : AppTest() {

    private fun dial(number: String) {
        val field = driver.view("promoRedeem_editText") as EditText
        field.setText("")
        number.forEach { field.append(it.toString()) }
        driver.follow()
    }

    /** Job 19: the number is checked, confirmed and the voucher loaded to it; it shows used, and a second one waits a day. The first redemption opens the review card, a later one doesn't. */
    @Test
    fun anInternetVoucherIsRedeemedToAPhoneNumber() {
        signedIn().tap("actMain_walletButton").tapLabel(driver.row(0) { it.voucher == "NET-100001" })
        assertTrue(driver.activity is PromoRedeemActivity)

        dial("4321234567")
        assertEquals("432 123 45 67", driver.text("promoRedeem_editText"))
        driver.tap("promoRedeem_submitButton")
        assertEquals("The phone number you entered is not valid.", driver.text("messagePopup_message"))
        driver.tap("messagePopup_primaryButton")

        dial("5321234567")
        driver.tap("promoRedeem_submitButton")
        assertEquals("Is your phone number correct?", driver.text("messagePopup_title"))
        driver.tap("messagePopup_primaryButton")
        // The consumer's first redemption flags the review (InAppRating): the review card opens over it.
        assertTrue(driver.activity is ReviewCard)
        driver.tap("closeButton")
        assertEquals("All is set!", driver.text("messagePopup_title"))
        assertEquals("1 GB internet 05321234567 numarasına tanımlandı.", driver.text("messagePopup_message"))

        driver.tap("messagePopup_primaryButton")
        assertTrue(driver.activity is MainActivity)
        driver.tap("actMain_promotionsButton").tap("actMain_walletButton")
        val used = driver.row(0) { it.voucher == "NET-100001" }
        assertEquals("You have used it", (used.findViewById<android.widget.TextView>(com.galrevik.dahadaha.R.id.walletItem_actionText)).text.toString())

        driver.tapLabel(driver.row(0) { it.voucher == "NET-100003" })
        assertEquals("You can use this only once a day.", driver.text("messagePopup_message"))

        // A second redemption (of another prize, bought with points) is not flagged: no review card.
        driver.tap("messagePopup_primaryButton").touch(driver.row(0) { it.currencyType == 2 })
        (driver.views().first { it is TextView && it.text == "Puanlarınla hattına 500 MB internet." }.parent as View).performClick()
        driver.follow().tap("prizePopup_primaryButton").tap("closeButton") // the card of the first buy
        driver.tapLabel(driver.row(0) { it.voucher.orEmpty().startsWith("SGB-") })
        dial("5321234567")
        driver.tap("promoRedeem_submitButton").tap("messagePopup_primaryButton")
        assertTrue(driver.activity is PromoRedeemActivity)
        assertEquals("500 MB internet 05321234567 numarasına tanımlandı.", driver.text("messagePopup_message"))
    }
}
