package com.galrevik.dahadaha.promotions

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import co.lanralia.feedback.activities.LanraliaActivity
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.AppTest
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.PromotionsFragment
import com.galrevik.dahadaha.views.PromotionPager
import com.galrevik.dahadaha.views.PromotionView
import java.io.PrintStream
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import stubs.host.Driver

/** What the promotion tests share: reaching a promotion from the home tab, and the SMS codes the server sends. */
abstract class PromoTest : AppTest() {

    companion object {
        private val printed = mutableListOf<String>()

        /** The rewards server prints each SMS code it sends; keep what is printed. */
        @BeforeClass @JvmStatic fun readSms() {
            System.setOut(object : PrintStream(System.out, true) {
                override fun println(x: Any?) { synchronized(printed) { printed += x.toString() }; super.println(x) }
            })
        }

        fun smsCode(): String = synchronized(printed) { printed.last { it.startsWith("[rewards-api] SMS code") } }.split(' ')[3]

        const val CONSUMER = "5f0c1b2a-7d3e-4c8f-9a61-2b4d6e8f0a13"
    }

    val main get() = driver.screens.first { it is MainActivity } as MainActivity
    val homeTab get() = main.supportFragmentManager.findFragmentById(R.id.actMain_promotionsFragmentContainer) as PromotionsFragment

    fun texts(id: String) = driver.texts().filter { it.first == id }.map { it.second }

    fun later(minutes: Long): Driver {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
        return driver.follow()
    }

    /** The feedback widgets that events may open over the screen: a tap on the dimmed rest closes each. */
    fun dismissFeedback(): Driver {
        while (driver.activity is LanraliaActivity) {
            driver.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
            driver.follow()
        }
        return driver
    }

    /** Types as Driver.type does, without waiting: typing starts nothing. */
    fun enter(id: String, text: String): Driver = driver.also { (it.view(id) as EditText).setText(text) }

    fun backHome(): Driver {
        while (driver.activity !is MainActivity) { driver.activity.onBackPressed(); driver.follow() }
        return driver
    }

    /** Swipes the home tab to the promotion's card and taps it. */
    fun open(id: Int): Driver {
        val pager = backHome().views().filterIsInstance<PromotionPager>().single()
        pager.currentItem = homeTab.promotions.indexOfFirst { it.promotionID == id }
        pager.children.filterIsInstance<PromotionView>().first { it.promotionData?.promotionID == id }
            .findViewById<View>(R.id.promotion_mainLayout).performClick()
        driver.follow()
        return dismissFeedback()
    }

    fun assertOn(screen: Class<*>) =
        assertTrue("on ${driver.screens.map { it.javaClass.simpleName }}: ${driver.texts()}", screen.isInstance(driver.activity))

    fun join(): Driver = driver.tap("promotionDetail_joinButton").let { dismissFeedback() }

    /** What the win screen on top was given. */
    fun won(): VoucherData = App.currentApp.moshi.adapter(VoucherData::class.java).fromJson(driver.activity.intent.getStringExtra("VoucherData")!!)!!

    fun vouchersOnServer() = ApiClient.shared.getVoucherCodes(CONSUMER).execute().body()!!.map { it.voucher }
}
