/*
 * Tests the home tab's promotion list and a promotion's detail screen: loading, the brand filter,
 * reloading after 30 minutes, passing a promotion in a parcel, and how the join button routes.
 * `tapBrand` toggles a brand filter and `later` moves the main looper forward to make a reload
 * due. The routing test opens each detail directly with `navigateToPromotionDetail` and taps join,
 * then checks the screen or dialog each promotion type leads to. Several tests adjust the stub
 * server's promotion JSON first, or compare list instances with `assertSame` to tell whether a
 * reload happened.
 */
package com.galrevik.dahadaha.promotions

import android.os.Parcel
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.popups.CommentActivity
import com.galrevik.dahadaha.popups.PopupMsisdn
import com.galrevik.dahadaha.popups.PopupWinDrawing
import com.galrevik.dahadaha.screens.PromoCodeActivity
import com.galrevik.dahadaha.screens.PromoCodeCapActivity
import com.galrevik.dahadaha.screens.PromotionDetailActivity
import com.galrevik.dahadaha.screens.ReceiptPreActivity
import com.galrevik.dahadaha.screens.WebViewActivity
import com.galrevik.dahadaha.screens.WinActivity
import com.galrevik.dahadaha.views.BrandTagView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 8 and 9: the home tab's promotions, and a promotion's detail and joining it. */
class PromotionsTest : PromoTest() {

    /**
     * Exactly one brand tag must carry the title; tapping the same tag again removes its filter.
     */
    private fun tapBrand(name: String) {
        driver.views().filterIsInstance<BrandTagView>().single { it.title == name }.performClick()
        driver.follow()
    }

    @Test
    fun theHomeTabShowsThePromotionsNarrowsThemByBrandReloadsWhenDueAndOpensOne() {
        home()
        // The list holds promotions 101 to 113 in id order.
        assertEquals((101..113).toList(), homeTab.promotions.map { it.promotionID })
        assertEquals(listOf("Kahve", "Sinema", "İçecek"), texts("brandtag_textView"))
        tapBrand("Sinema")
        assertEquals(listOf("18 yaş üstü: kodu gir, sinema bileti kazan"), texts("promotion_titleText"))
        // A second tap on the same brand clears the filter, so the other promotions show again.
        tapBrand("Sinema")
        assertTrue(texts("promotion_titleText").containsAll(listOf("Kodu gir, kahven bizden", "İki kapak kodu topla, içecek kazan")))

        val loaded = homeTab.promotions
        later(29)
        // `assertSame` checks identity, so after 29 minutes the list is still the one loaded at
        // first.
        assertSame(loaded, homeTab.promotions)
        later(2)
        // Two more minutes make 31 in all, past the 30-minute limit, so the tab holds a newly
        // loaded list.
        assertNotSame("the home tab loads again after 30 minutes", loaded, homeTab.promotions)

        open(101)
        assertEquals(listOf("Kodu gir, kahven bizden"), texts("promotionDetail_titleText"))
        driver.tap("promotionDetail_viewDetailsLink")
        assertEquals("https://www.rewards.example/kampanya/101", (driver.activity as WebViewActivity).intent.getStringExtra("UrlToLoad"))
        driver.activity.onBackPressed()
        // `home` does not sign in, so joining asks for a login.
        driver.follow().tap("promotionDetail_joinButton")
        assertEquals(listOf("Please log in to continue."), texts("messagePopup_message"))

        // A background colour that is no colour leaves the logo untinted and the detail open.
        val adapter = App.currentApp.moshi.adapter(PromotionData::class.java)
        // A JSON round trip gives a separate copy, so the colour change does not touch the tab's
        // own promotion.
        val uncoloured = adapter.fromJson(adapter.toJson(homeTab.promotions.single { it.promotionID == 101 }))!!.apply { imgBackgroundColor = "" }
        App.currentApp.navigateToPromotionDetail(uncoloured, App.currentApp.packageName)
        driver.follow()
        assertOn(PromotionDetailActivity::class.java)
        assertEquals(listOf("Kodu gir, kahven bizden"), texts("promotionDetail_titleText"))
    }

    @Test
    fun aPromotionWithoutAColorShowsAndAPromotionPassedOnKeepsItsBrandsAndDates() {
        // The server sends this promotion without `Color`, and with an empty `ImgBackgroundColor`.
        serverPromotion(105).apply { remove("Color"); addProperty("ImgBackgroundColor", "") }
        home()
        open(105)
        assertEquals(listOf("Kodu gir, 25 puan kazan"), texts("promotionDetail_titleText"))

        val sent = homeTab.promotions.single { it.promotionID == 101 }
        // `setDataPosition(0)` rewinds the parcel so the read starts at the data just written.
        val parcel = Parcel.obtain().apply { sent.writeToParcel(this, 0); setDataPosition(0) }
        val got = PromotionData.CREATOR.createFromParcel(parcel)
        assertEquals(listOf("Kahve"), got.brandTags?.map { it.brandName })
        assertEquals(listOf(sent.startdate!!, sent.enddate!!), listOf(got.startdate, got.enddate))
        assertTrue(got.isCommentWin == sent.isCommentWin && got.currenyType == sent.currenyType)
    }

    @Test
    fun aReloadDueWhileTheWalletShowsWaitsForTheHomeTab() {
        signedIn()
        val loaded = homeTab.promotions
        driver.tap("actMain_walletButton")
        later(31)
        // A reload already due, with the wallet showing, leaves the list unchanged.
        assertSame(loaded, homeTab.promotions)
        driver.tap("actMain_promotionsButton")
        // Switching back to the promotions tab loads the list again.
        assertNotSame(loaded, homeTab.promotions)
    }

    @Test
    fun joiningADirectWinPromotionWinsItsPrizeOnceADay() {
        signedIn()
        open(107)
        join()
        assertOn(WinActivity::class.java)
        val prize = won()
        assertTrue(prize.voucher!!.startsWith("NET-"))
        assertTrue(prize.voucher in vouchersOnServer())

        open(107)
        join()
        // The second join the same day stays on the detail screen and shows the daily limit
        // message.
        assertOn(PromotionDetailActivity::class.java)
        assertEquals(listOf("Bu kampanyaya bugünkü katılım hakkını kullandın. Yarın yine bekleriz!"), texts("messagePopup_message"))
    }

    @Test
    fun joinRoutesByThePromotionsTypeAndFlags() {
        signedIn()
        val promotions = homeTab.promotions
        // Each detail opens as a card opens it, over the screen the last one led to.
        fun join(id: Int) = App.currentApp.navigateToPromotionDetail(promotions.single { it.promotionID == id }, App.currentApp.packageName)
            .let { driver.follow().tap("promotionDetail_joinButton") }

        join(106)
        // A receipt promotion saves its id in the app before the receipt screens open.
        assertOn(ReceiptPreActivity::class.java)
        assertEquals(106, App.currentApp.getReceiptPromotionID())

        join(108)
        val phone = driver.dialogs().single() as PopupMsisdn
        // Promotion 108 is of type 3 and needs the phone check.
        assertEquals(108 to 3, phone.promotionID to phone.promotionTypeID)

        join(109)
        assertOn(CommentActivity::class.java)
        assertEquals(109, driver.activity.intent.getParcelableExtra<PromotionData>("promotionData")!!.promotionID)

        join(110)
        // Promotion 110 asks for age consent first, then opens the drawing popup as a direct win.
        assertEquals(listOf("I confirm that I am 18 years old or older."), texts("messagePopup_message"))
        driver.tap("messagePopup_primaryButton")
        val drawing = driver.dialogs().single() as PopupWinDrawing
        assertTrue(drawing.isDirectWin && drawing.promData!!.promotionID == 110)

        join(113)
        (driver.dialogs().single() as PopupWinDrawing).let { assertFalse(it.isDirectWin); assertEquals(113, it.promData!!.promotionID) }

        join(111)
        assertOn(WinActivity::class.java)
        // Promotion 111 wins 10 points straight away.
        assertEquals(10 to 111, won().amount to won().promotionID)

        join(101)
        // Promotion 101 opens the code screen with type 1.
        assertEquals(1, (driver.activity as PromoCodeActivity).intent.getIntExtra("promotionTypeId", 0))

        join(103)
        assertOn(PromoCodeCapActivity::class.java)
    }
}
