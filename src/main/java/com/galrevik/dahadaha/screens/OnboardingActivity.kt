/*
 * Shows a three-page swipeable walkthrough and sends the user back home when it is skipped or
 * dismissed. onCreate attaches a pager adapter that inflates one layout per page, then a
 * page-change listener that marks the dot for the selected page and resets the other two.
 * handleOnboardingFinish is called on the app object during creation, before any page is viewed,
 * so it runs whether the user reaches the last page or leaves early.
 */
package com.galrevik.dahadaha.screens

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.google.firebase.analytics.FirebaseAnalytics

class OnboardingActivity : BaseActivity()
{
    /**
     * Asks the app object to navigate home, then finishes this activity; both back and the skip
     * button end here.
     */
    fun navigateHome() { App.currentApp.navigateBackHome(null, App.currentApp.packageName); finish(); }
    /**
     * Back does not return to the previous page; it leaves onboarding entirely.
     */
    override fun onBackPressed() { navigateHome() }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        findViewById<ViewPager>(R.id.viewPager).adapter = StepPagerAdapter(this)
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener
        {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int,positionOffset: Float,positionOffsetPixels: Int) {}
            // All three indicators are set on every selection, so only one shows as selected; for
            // position 1 the second dot is selected and the first and third are unselected.
            override fun onPageSelected(position: Int) {
                findViewById<ImageView>(R.id.indicator_one).setBackgroundResource(if (0 == position) R.drawable.indicator_selected else R.drawable.indicator_unselected)
                findViewById<ImageView>(R.id.indicator_two).setBackgroundResource(if (1 == position) R.drawable.indicator_selected else R.drawable.indicator_unselected)
                findViewById<ImageView>(R.id.indicator_three).setBackgroundResource(if (2 == position) R.drawable.indicator_selected else R.drawable.indicator_unselected)
            }
        })

        App.currentApp.handleOnboardingFinish()
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,
                Bundle().apply {
                        putString(FirebaseAnalytics.Param.SCREEN_NAME, "onboarding")
                        putString(FirebaseAnalytics.Param.SCREEN_CLASS, "onboarding") })
    }

    /**
     * The View parameter is unused; skipping does the same as pressing back.
     */
    fun skipButtonIsTapped(view: View) { navigateHome() }

    /**
     * Each page's key is the inflated root view itself, which is why isViewFromObject compares the
     * two directly and destroyItem casts the key back to View.
     */
    class StepPagerAdapter(val context: Context) : PagerAdapter()
    {
        override fun getCount() = 3
        override fun isViewFromObject(view: View, obj: Any) = (view == obj)
        override fun instantiateItem(container: ViewGroup, position: Int) : Any
        {
            // Any position other than 0 or 1 gets step_three.
            val layoutId = if (0 == position) R.layout.step_one else if (1 == position) R.layout.step_two else R.layout.step_three
            // Inflates with attachToRoot false and then adds the view by hand, so the same view
            // can be returned as the page key.
            return (LayoutInflater.from(context).inflate(layoutId, container, false) as ViewGroup).also {container.addView(it)}
        }
        override fun destroyItem(container: ViewGroup, position: Int, view: Any) { container.removeView(view as View) }
    }
}
