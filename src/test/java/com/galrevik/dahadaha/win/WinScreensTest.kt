/*
 * Checks each win screen from the app's start, along with the server rules behind them. The cases
 * are a cap collection's QR win, the once-a-day limit on using a won internet voucher, and a
 * comment refused because the day's entry was already used. The last test checks which win screen
 * CommentActivity picks for each kind of voucher. Some tests change server state directly through
 * ApiClient.shared, so the app meets a condition that another device would cause.
 */
package com.galrevik.dahadaha.win

import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.PromotionDirectWinRequest
import com.galrevik.dahadaha.models.SetCellularDataRequest
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.popups.CommentActivity
import com.galrevik.dahadaha.screens.OutletsActivity
import com.galrevik.dahadaha.screens.PromoRedeemActivity
import com.galrevik.dahadaha.screens.PromotionDetailActivity
import com.galrevik.dahadaha.screens.WinActivity
import com.galrevik.dahadaha.screens.WinCodeActivity
import com.galrevik.dahadaha.screens.WinQrActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 15's win screens, and the rules and error paths the win jobs rest on. */
class WinScreensTest : WinAppTest() {

    @Test
    fun aCapWinShowsItsQrCodeDrawnFromTheVoucher() {
        signedIn()
        openPromotion("İki kapak kodu topla, içecek kazan")
        driver.tap("promotionDetail_joinButton").type("enterCode_cap_editText", "KAPAK001").tap("enterCode_cap_submitButton")
        closeWidgets()
        assertTrue(driver.activity is WinQrActivity)
        assertEquals(listOf("İki kapak, bir içecek!"), shown("winQr_title"))
        // started() taps without opening, so the outlets intent is checked for its target and
        // promotion 103 while the QR screen stays on top.
        val outlets = started("winQr_outlets")!!
        assertEquals(OutletsActivity::class.java.name, outlets.component!!.className)
        assertEquals(103, outlets.getIntExtra("promotionID", 0))

        driver.tap("winQr_takeNowButton")
        // last picks the voucher just issued, since the stub's issue appends each new voucher to
        // the consumer's list.
        val code = vouchers().last { it.promotionID == 103 }.voucher!!
        assertEquals(listOf(code), shown("popupQr_code"))
        val qr = ((driver.view("popupQr_qr") as ImageView).drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The QR bitmap's pixels are decoded with ZXing, which proves the image encodes the same
        // voucher code the popup prints.
        assertEquals(code, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)

        driver.tap("popupQr_button")
        assertTrue(driver.activity is PromotionDetailActivity)
        assertEquals(listOf("İki kapak kodu topla, içecek kazan"), shown("promotionDetail_titleText"))
    }

    @Test
    fun useNowRedeemsAWonVoucherUnlessItWasUsedToday() {
        signedIn()
        val held = vouchers()
        // The win screen is opened straight from a held voucher, as the wallet screen would open
        // it, with no promotion in between.
        App.currentApp.navigateToWinScreen(held.first { it.voucher == "NET-100001" }, driver.app.packageName, "WalletListScreen")
        driver.follow().tap("win_useNowButton")
        assertTrue(driver.activity is PromoRedeemActivity)
        assertTrue(driver.activity.intent.getStringExtra("VoucherData")!!.contains("NET-100001"))

        // Redeeming NET-100001 on the server records today's redemption of P-INTERNET. The voucher
        // precheck for NET-100003 then finds that prize used today, and the app stays on
        // WinActivity with the once-a-day message.
        ApiClient.shared.setCellularData(SetCellularDataRequest().apply {
            cdsuuid = consumer; prizeID = "P-INTERNET"; voucherCode = "NET-100001"; phoneNumber = "5321234567"
        }).execute()
        App.currentApp.navigateToWinScreen(held.first { it.voucher == "NET-100003" }, driver.app.packageName, "WalletListScreen")
        driver.follow().tap("win_useNowButton")
        assertTrue(driver.activity is WinActivity)
        assertEquals(listOf(driver.app.getString(R.string.only_once_a_day)), shown("messagePopup_message"))
    }

    @Test
    fun aRefusedCommentShowsTheServersAnswerAndKeepsTheComment() {
        signedIn()
        openPromotion("Yorumunu yaz, kahve kazan")
        driver.tap("promotionDetail_joinButton")
        // Meanwhile the day's entry is used on another device.
        ApiClient.shared.directWin(PromotionDirectWinRequest().apply {
            cdsuuid = consumer; configurationID = "CFG-109"; flowLabel = "comment"; comment = "Başka bir cihazdan yazılan yorum."
        }).execute()

        val comment = "Harika bir kampanya, kahveler çok güzel!"
        driver.type("editTextComment", comment).tap("buttonCommentSend")
        assertEquals(listOf("Katılım hakkın doldu"), shown("messagePopup_title"))
        driver.tap("messagePopup_primaryButton")
        assertTrue(driver.activity is CommentActivity)
        // After the refusal, the typed comment and the enabled Send button survive, so the user
        // can retry without retyping.
        assertEquals(comment, (driver.view("editTextComment") as EditText).text.toString())
        assertTrue(driver.view("buttonCommentSend").isEnabled)
    }

    @Test
    fun aCommentWinIsShownByItsDataAndPrizeType() {
        signedIn()
        val promotion = ApiClient.shared.getPromotion(109).execute().body()!!.first()
        App.currentApp.navigateToCommentScreen(driver.app.packageName, promotion, "PromotionDetailScreen", false)
        driver.follow()
        // handleNavigation is private, so it is reached by reflection and called once per voucher
        // instead of winning each case for real.
        val route = CommentActivity::class.java.getDeclaredMethod("handleNavigation", VoucherData::class.java).apply { isAccessible = true }
        val held = vouchers().associateBy { it.voucher }
        fun routed(code: String, collection: Boolean = false): String {
            // The apply call changes the held voucher in place. With collection true, the same ICE
            // voucher becomes a collection and routes to WinActivity instead of WinQrActivity.
            route.invoke(driver.activity, held.getValue(code).apply { if (collection) dataType = VoucherData.DataType.Collection })
            // Each call takes its started intent off the shadow's queue, so the next call reads
            // only its own.
            return shadowOf(driver.app).nextStartedActivity.component!!.className
        }
        assertEquals(WinCodeActivity::class.java.name, routed("KHV-100001"))
        assertEquals(WinQrActivity::class.java.name, routed("ICE-100001"))
        assertEquals(WinActivity::class.java.name, routed("NET-100001"))
        assertEquals(WinCodeActivity::class.java.name, routed("CKL-100001"))
        assertEquals(WinActivity::class.java.name, routed("ICE-100001", collection = true))
    }
}
