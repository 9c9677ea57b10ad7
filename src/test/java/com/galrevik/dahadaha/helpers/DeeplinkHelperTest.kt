/*
 * Checks how DeeplinkHelper turns a link into a bundle: the screen type chosen by path keyword,
 * the promotion id and the redirect flag. It also checks that a null link, or a promotion link
 * whose id is not numeric, gives no bundle.
 */
package com.galrevik.dahadaha.helpers

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeeplinkHelperTest {

    /**
     * Rebuilds the DeeplinkType from the int stored in the bundle, so a missing bundle gives null
     * and the expected types compare directly.
     */
    private fun typeOf(link: String): DeeplinkType? =
        DeeplinkHelper.setupDeeplinkBundle(Uri.parse(link))?.let { DeeplinkType(it.getInt(Constant.KeyDeeplinkType)) }

    @Test
    fun eachKeywordMapsToItsScreenAndTheRestToHome() {
        val expected = mapOf(
            "/bilgilerim" to DeeplinkType.UserInfo,
            "/login" to DeeplinkType.Login,
            "/notifications" to DeeplinkType.Notification,
            "/signup" to DeeplinkType.SignUp,
            "/wallet" to DeeplinkType.Wallet,
            "/storyly/abc" to DeeplinkType.STORYLY,
            "/kampanya/7" to DeeplinkType.PromotionDetail,
            "/anything" to DeeplinkType.Home,
            // the first keyword in the list wins
            "/kampanya/login/9" to DeeplinkType.PromotionDetail
        )
        // The path is the assertion message, naming the link that mapped wrongly.
        expected.forEach { (path, type) -> assertEquals(path, type, typeOf("https://www.rewards.example$path")) }
    }

    @Test
    fun promotionLinkCarriesItsIdAndEveryLinkRedirects() {
        val bundle = DeeplinkHelper.setupDeeplinkBundle(Uri.parse("https://www.rewards.example/kampanya/42"))!!
        // The number after /kampanya/ is stored as the int id, 42 here.
        assertEquals(42, bundle.getInt(Constant.KeyParamId))
        assertTrue(bundle.getBoolean(Constant.KeyScreenRedirect))
    }

    @Test
    fun aPromotionLinkWithoutANumericIdGivesNoBundle() {
        // With "abc" as the id there is no bundle at all, not a bundle lacking an id.
        assertNull(DeeplinkHelper.setupDeeplinkBundle(Uri.parse("https://www.rewards.example/kampanya/abc")))
        assertNull(DeeplinkHelper.setupDeeplinkBundle(null))
    }
}
