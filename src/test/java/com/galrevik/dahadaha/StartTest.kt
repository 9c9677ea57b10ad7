/*
 * Checks a first start: the splash then onboarding open in that order, and skipping onboarding
 * lands on MainActivity listing a promotion from the stub server.
 */
package com.galrevik.dahadaha

import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.OnboardingActivity
import com.galrevik.dahadaha.screens.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun aFirstStartGoesThroughOnboardingToTheHomeTabWithThePromotions() {
        val opened = mutableListOf<String>()
        // onShow records each activity as the driver shows it, so the list gives the order of
        // screens.
        driver.onShow = { opened += it.activity.javaClass.simpleName }
        driver.start()
        assertEquals(listOf(SplashActivity::class.java.simpleName, OnboardingActivity::class.java.simpleName), opened)

        driver.tap("onboarding_skipButton")
        assertTrue(driver.activity is MainActivity)
        val titles = driver.texts().filter { it.first == "promotion_titleText" }.map { it.second }
        // The titles list is the failure message, showing what was listed when the expected
        // promotion is missing.
        assertTrue(titles.toString(), "Kodu gir, kahven bizden" in titles)
    }
}
