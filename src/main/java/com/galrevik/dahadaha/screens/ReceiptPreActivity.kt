/*
 * Walks the user through a four-step receipt-scanning guide, then checks the camera permission and
 * calls navigateToReceiptCaptureScreen. One next button drives the whole flow. Each press advances
 * stepIndex, swaps the shared image and text, and moves the pager so the dots indicator follows.
 * The press after the last step runs the permission check. A denied request sets stepIndex to -1,
 * which turns the screen into a permission prompt whose button repeats that same check. Results
 * that come back with App.REQ_CODE can close this screen.
 */
package com.galrevik.dahadaha.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import app.callbacks.OpenAppSettingsClickListener
import app.util.CommonHelpers

import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.views.NavbarView
import com.google.firebase.analytics.FirebaseAnalytics
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

class ReceiptPreActivity : BaseActivity() {

    // -1 marks the state after the camera permission was denied
    private var stepIndex = 0
    /**
     * Also sets the pager's page count, so the dots match the number of steps.
     */
    private val stepCount = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt_pre)

        val navView = findViewById<NavbarView>(R.id.receiptPre_navBar)
        navView.type = NavbarView.Type.Close

        val viewPager = findViewById<ViewPager>(R.id.receiptPre_viewPager)
        // The pages are empty views, and the real content lives in the shared image and text
        // views; the pager exists only to drive the dots indicator.
        viewPager.adapter = ViewPagerAdapter()
        val dotsIndicator = findViewById<DotsIndicator>(R.id.receiptPre_dotsIndicator)
        dotsIndicator.setViewPager(findViewById<ViewPager>(R.id.receiptPre_viewPager))


        findViewById<Button>(R.id.receiptPre_nextButton).setOnClickListener {
            if (stepIndex == -1) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // When a rationale should be shown, a dialog whose button runs
                    // OpenAppSettingsClickListener is shown instead of a new system request.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        val builder = AlertDialog.Builder(this)
                        builder.setCancelable(true)
                        builder.setMessage(R.string.permission_camera)
                        builder.setPositiveButton(android.R.string.yes, OpenAppSettingsClickListener(this))

                        val dialog = builder.create()
                        dialog.show()
                    } else {
                        // The answer arrives in onRequestPermissionsResult under
                        // CUSTOM_REQUEST_CODE_PERMISSION.
                        requestPermissions(arrayOf(Manifest.permission.CAMERA),
                                CUSTOM_REQUEST_CODE_PERMISSION)
                    }
                } else {
                    App.currentApp.navigateToReceiptCaptureScreen(App.currentApp.packageName)
                }
                // Returning here skips the increment, so the screen stays in permission mode, and
                // it also skips the button restyling below.
                return@setOnClickListener
            }
            // For example, the first press turns 0 into 1, which shows guide_image_2 and
            // receipt_pre_step_2 and moves the pager to page 1.
            stepIndex++
            if (stepIndex < stepCount) {
                // After the increment stepIndex is at least 1, so the else branch with the first
                // image and text is not reached from this path.
                findViewById<ImageView>(R.id.receiptPre_imageView).setImageResource(when (stepIndex) {
                    1 -> R.drawable.guide_image_2
                    2 -> R.drawable.guide_image_3
                    3 -> R.drawable.guide_image_4
                    else -> R.drawable.guide_image_1
                })
                findViewById<TextView>(R.id.receiptPre_textView).text = getString(when (stepIndex) {
                    1 -> R.string.receipt_pre_step_2
                    2 -> R.string.receipt_pre_step_3
                    3 -> R.string.receipt_pre_step_4
                    else -> R.string.receipt_pre_step_1
                })
                // Uses a 75 ms delay before the pager moves. The page index equals stepIndex,
                // which keeps the dots on the current step.
                Handler().postDelayed({ findViewById<ViewPager>(R.id.receiptPre_viewPager).setCurrentItem(stepIndex, true) }, 75)
            } else {
                // Reached on the fourth press, when stepIndex becomes 4. From then on every press
                // repeats the permission logic of the -1 branch.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                        val builder = AlertDialog.Builder(this)
                        builder.setCancelable(true)
                        builder.setMessage(R.string.permission_camera)
                        builder.setPositiveButton(android.R.string.yes, OpenAppSettingsClickListener(this))

                        val dialog = builder.create()
                        dialog.show()
                    } else {
                        requestPermissions(arrayOf(Manifest.permission.CAMERA),
                                CUSTOM_REQUEST_CODE_PERMISSION)
                    }
                } else {
                    App.currentApp.navigateToReceiptCaptureScreen(App.currentApp.packageName)
                }
            }

            // Only true on the third press, when stepIndex reaches 3 (the last page). It restyles
            // the button once as the final action; later presses leave the style unchanged.
            if (stepIndex == stepCount - 1) {
                findViewById<Button>(R.id.receiptPre_nextButton).background = ContextCompat.getDrawable(this, R.drawable.bg_red_rounded_button)
                findViewById<Button>(R.id.receiptPre_nextButton).text = getString(R.string.receipt_pre_final_btn)
                findViewById<Button>(R.id.receiptPre_nextButton).setTextColor(Color.WHITE)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the settings or the capture screen logs the
        // screen view and the custom event again.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, CommonHelpers.bundleWithTwoStrings(
                FirebaseAnalytics.Param.SCREEN_NAME, "scan_onboarding",
                FirebaseAnalytics.Param.SCREEN_CLASS, "scan_onboarding"
        ))
        firebaseAnalytics.logEvent("scan_onboarding", Bundle())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == CUSTOM_REQUEST_CODE_PERMISSION) {
            // An empty result array, as when the request is cancelled, counts as a denial and
            // switches the screen to permission mode.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                App.currentApp.navigateToReceiptCaptureScreen(App.currentApp.packageName)
            } else {
                // Routes later presses of the next button into the retry branch without advancing
                // any step.
                stepIndex = -1
                findViewById<TextView>(R.id.receiptPre_title).text = getString(R.string.receipt_pre_permission_title)
                findViewById<ImageView>(R.id.receiptPre_imageView).setImageResource(R.drawable.guide_image_5)
                findViewById<TextView>(R.id.receiptPre_textView).text = getString(R.string.receipt_pre_permission_message)
                findViewById<Button>(R.id.receiptPre_nextButton).text = getString(R.string.receipt_pre_permission_btn)
            }
        }
    }

    /**
     * Only App.REQ_CODE results with the back or finish code close this screen without animation.
     * The finish code is passed on to the caller through setResult. Any other result goes to
     * super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == App.REQ_CODE) {
            if (resultCode == App.RESULT_CODE_BACK_MODE) {
                overridePendingTransition(0, 0)
                finish()
                return
            } else if (resultCode == App.RESULT_CODE_FINISH_MODE) {
                setResult(App.RESULT_CODE_FINISH_MODE)
                overridePendingTransition(0, 0)
                finish()
                return
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * getItemPosition returns POSITION_NONE, so pages are rebuilt whenever the adapter is told its
     * data changed.
     */
    inner class ViewPagerAdapter : PagerAdapter() {
        /**
         * Each page is a new empty TextView and serves as its own key, which isViewFromObject
         * matches by identity.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = TextView(this@ReceiptPreActivity)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            if (obj is View) container.removeView(obj)
        }

        override fun getCount(): Int {
            return stepCount
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }

    companion object {
        private const val CUSTOM_REQUEST_CODE_PERMISSION = 0
    }

}
