/*
 * Drives the comment-to-win promotion from a signed-in start. The join button opens
 * CommentActivity, and the Send button follows the comment's length. A sent comment ends on
 * WinCodeActivity with the voucher the server issued, and the test checks the server stored the
 * comment. The share and terms intents are read with started() without opening them, and the last
 * button leads back to the same promotion.
 */
package com.galrevik.dahadaha.win

import android.content.Intent
import android.widget.EditText
import com.galrevik.dahadaha.popups.CommentActivity
import com.galrevik.dahadaha.screens.PromotionDetailActivity
import com.galrevik.dahadaha.screens.WinCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.host.Host

/** Job 14, comment to win, from the app's start, and the code it wins on WinCodeActivity (job 15). */
class CommentToWinTest : WinAppTest() {

    @Test
    fun aCommentOfTheAllowedLengthWinsACodeToShareAndLeadsBackToThePromotion() {
        signedIn()
        openPromotion("Yorumunu yaz, kahve kazan")
        driver.tap("promotionDetail_joinButton")
        assertTrue(driver.activity is CommentActivity)
        val send = driver.view("buttonCommentSend")
        driver.type("editTextComment", "a".repeat(20))
        assertFalse(send.isEnabled)
        driver.type("editTextComment", "a".repeat(21))
        assertTrue(send.isEnabled)
        // Typing 301 characters keeps only 300 in the field, and at that length Send is disabled
        // again with a warning shown, so 300 counts as too long on this screen.
        driver.type("editTextComment", "a".repeat(301))
        assertEquals(300, (driver.view("editTextComment") as EditText).text.length)
        assertFalse(send.isEnabled)
        assertTrue(shown("text_view_comment_warning").isNotEmpty())

        val comment = "Harika bir kampanya, kahveler çok güzel!"
        driver.type("editTextComment", comment).tap("buttonCommentSend")
        closeWidgets()
        assertTrue(driver.activity is WinCodeActivity)
        // The voucher is read back from the server by promotion 109, and single() fails the test
        // if the comment win issued none or more than one.
        val code = vouchers().single { it.promotionID == 109 }.voucher!!
        assertEquals(listOf(code), shown("winCode_codeText"))
        assertEquals(comment, Host.api!!.rewards.data.getAsJsonArray("comments").last().asJsonObject.get("Comment").asString)

        val share = started("winCode_share")!!
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        // The share intent is a chooser that wraps the real send intent, so the code is read from
        // the wrapped intent's EXTRA_TEXT.
        assertEquals(code, share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("https://www.rewards.example/kosullar", started("winCode_customLinkText")!!.dataString)

        driver.tap("winCode_promotionDetailButton")
        closeWidgets()
        assertTrue(driver.activity is PromotionDetailActivity)
        assertEquals(listOf("Yorumunu yaz, kahve kazan"), shown("promotionDetail_titleText"))
    }
}
