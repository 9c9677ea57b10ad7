/*
 * Hosts a two-tab home screen, with promotions and wallet each in its own fragment container, and
 * routes deeplink extras to the matching screen or tab. The selected state of the promotions
 * button is the single record of which tab is active, and both notifyVisibleFragment and
 * handlePromotionsReload read it. A Handler re-posts reloadRunnable so promotions refresh every
 * RELOAD_PERIOD. The handler exists only between onResume (or updateReloadTime) and onPause.
 * Deeplinks arrive through the launch intent in onCreate or through the app-level
 * appsfliyerDeeplink, which is read and cleared in onResume.
 */
package com.galrevik.dahadaha.screens

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import app.util.CommonHelpers
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.DeeplinkType
import com.galrevik.dahadaha.helpers.EventHelper
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.LoadingAnimation
import com.galrevik.dahadaha.views.NavbarView
import retrofit2.Call
import retrofit2.Response

class MainActivity : BaseActivity(), PromotionsFragment.PageChangeRequestListener {
    companion object {
        /**
         * 1000 * 60 * 30 = 1,800,000 ms, which is thirty minutes between promotion reloads.
         */
        const val RELOAD_PERIOD: Long = 1000 * 60 * 30
        /**
         * Set to true in onCreate and to false by the promotion-detail and STORYLY deeplinks. The
         * promotion-detail path passes it to navigateToPromotionDetail.
         */
        var lanraliaShow: Boolean? = false
    }

    enum class PageType {
        PROMOTIONS,
        WALLET
    }

    /**
     * Wall-clock millis of the last promotions load, set by updateReloadTime. 0 means no load has
     * been recorded, and onResume then schedules nothing.
     */
    private var lastLoadTime: Long = 0
    /**
     * Non-null only while the activity is resumed with a timer armed, so a null here turns
     * handlePromotionsReload into a no-op.
     */
    private var promotionsReloadHandler: Handler? = null
    /**
     * Extras of the latest intent. onResume reads isShowWallet from them.
     */
    private var intentExtras: Bundle? = null

    private val reloadRunnable = object : Runnable {
        override fun run() {
            handlePromotionsReload()
            // Clears any other pending copy of this runnable, so at most one reload fires per
            // posting.
            promotionsReloadHandler?.removeCallbacks(this)
        }
    }

    private fun notifyVisibleFragment() {
        // The promotions button's selected flag decides which fragment gets onScreenAppear;
        // unselected means the wallet is visible.
        val promotionTabIsActive = findViewById<AppCompatButton>(R.id.actMain_promotionsButton).isSelected

        if (promotionTabIsActive) {
            (supportFragmentManager.findFragmentById(R.id.actMain_promotionsFragmentContainer) as? PromotionsFragment)?.onScreenAppear()
        } else {
            (supportFragmentManager.findFragmentById(R.id.actMain_walletFragmentContainer) as? WalletFragment)?.onScreenAppear()
        }
    }

    /**
     * Returns true only when a tab or screen was actually chosen, so onCreate knows whether to
     * pick a default tab itself.
     */
    private fun handleDeeplink(extras: Bundle?): Boolean {
        var handled = false

        extras?.let {
            if (it.containsKey("params")) {
                val params = it.get("params") as? Bundle
                params?.let {
                    if (params.getBoolean("screenRedirect", false)) {
                        // A missing deeplinkType falls back to Home's value.
                        val deeplinkType =  DeeplinkType(params.getInt("deeplinkType", DeeplinkType.Home.value))

                        if (deeplinkType == DeeplinkType.PromotionDetail) {
                            // -1 is passed to getPromotion when paramID is absent.
                            val id = params.getInt("paramID", -1)
                            findViewById<LoadingAnimation>(R.id.main_progressBar).visibility = View.VISIBLE

                            // The fetch is asynchronous and handled stays false, so onCreate still
                            // shows a default tab while the spinner runs.
                            ApiClient.shared.getPromotion(id).enqueue(object : ApiCallback<List<PromotionData>>() {
                                override fun onFailure(call: Call<List<PromotionData>>, t: Throwable) {
                                    // The callback can arrive after the activity has started
                                    // finishing, so views are touched only while it is not
                                    // finishing.
                                    if (!isFinishing) {
                                        findViewById<LoadingAnimation>(R.id.main_progressBar).visibility = View.GONE
                                    }
                                }

                                override fun onResult(response: Response<List<PromotionData>>?) {
                                    if (!isFinishing) {
                                        findViewById<LoadingAnimation>(R.id.main_progressBar).visibility = View.GONE

                                        response?.let {
                                            val promoList = it.body()
                                            // Only the first element of the returned list is used;
                                            // a null or empty body ends in the error popup below.
                                            val promotion = promoList?.getOrNull(0)

                                            if (promotion != null) {
                                                lanraliaShow=false
                                                App.currentApp.navigateToPromotionDetail(promotion, App.currentApp.packageName,null,lanraliaShow)
                                            } else {
                                                val popup = CommonHelpers.createPopupWithIcon(R.drawable.popup_icon_error)
                                                popup.title = getString(R.string.error_title_general)
                                                popup.message = getString(R.string.error_message_general)
                                                popup.primaryButton = getString(R.string.ok)
                                                popup.secondaryButton = ""

                                                popup.show(supportFragmentManager, "Error")
                                            }
                                        }
                                    }
                                }

                                override fun showErrorMessageFor(response: Response<List<PromotionData>>) {
                                    if (!isFinishing) {
                                        findViewById<LoadingAnimation>(R.id.main_progressBar).visibility = View.GONE

                                        val popup = Popup()
                                        popup.iconId = R.drawable.popup_icon_error
                                        popup.title = getString(R.string.error_title_general)
                                        popup.message = getString(R.string.error_message_general)
                                        popup.primaryButton = getString(R.string.ok)
                                        popup.secondaryButton = ""

                                        popup.show(supportFragmentManager, "Error")
                                    }
                                }
                            })
                        } else if (deeplinkType == DeeplinkType.Login) {
                            // Login and SignUp act only for a signed-out user. For a signed-in
                            // user, handled stays false and the default tab is shown.
                            if (App.currentApp.currentConsumer == null) {
                                App.currentApp.navigateToLogin(null, App.currentApp.packageName)
                                handled = true
                            }
                        } else if (deeplinkType == DeeplinkType.SignUp) {
                            if (App.currentApp.currentConsumer == null) {
                                App.currentApp.navigateToLogin(ApiClient.URL_REGISTER, App.currentApp.packageName)
                                handled = true
                            }
                        } else if (deeplinkType == DeeplinkType.Notification) {
                            // Notification, Wallet and UserInfo act only for a signed-in user;
                            // otherwise they fall through unhandled.
                            if (App.currentApp.currentConsumer != null) {
                                App.currentApp.navigateToNotifications(App.currentApp.packageName)
                                handled = true
                            }
                        } else if (deeplinkType == DeeplinkType.Wallet) {
                            if (App.currentApp.currentConsumer != null) {
                                showWalletTab()
                                handled = true
                            }
                        } else if (deeplinkType == DeeplinkType.UserInfo) {
                            if (App.currentApp.currentConsumer != null) {
                                App.currentApp.navigateToLogin(ApiClient.URL_PROFILE,App.currentApp.packageName)
                                handled = true
                            }
                        } else if(deeplinkType==DeeplinkType.STORYLY){
                            lanraliaShow=false
                            showPromotionsTab()
                            handled = true
                        }
                        else {
                            showPromotionsTab()
                            handled = true
                        }
                    }
                }?:kotlin.run {
                    try{
                        EventHelper.sendLanraliaHomeEvent(this@MainActivity)
                    }
                    catch (e:Exception){
                        // Failing to send the event must not affect the screen
                    }

                }
            }
        }

        return handled
    }

    /**
     * Visibility and button selection change together, keeping isSelected in step with the shown
     * container before the fragment is notified.
     */
    private fun showPromotionsTab() {
        findViewById<FrameLayout>(R.id.actMain_promotionsFragmentContainer).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.actMain_walletFragmentContainer).visibility = View.GONE
        findViewById<AppCompatButton>(R.id.actMain_promotionsButton).isSelected = true
        findViewById<AppCompatButton>(R.id.actMain_walletButton).isSelected = false
        notifyVisibleFragment()
    }

    private fun showWalletTab() {
        // A signed-out user gets the login popup and the current tab stays as it was.
        if (App.currentApp.currentConsumer == null) {
            Popup.showNeedLoginPopup()
        } else {
            findViewById<FrameLayout>(R.id.actMain_promotionsFragmentContainer).visibility = View.GONE
            findViewById<FrameLayout>(R.id.actMain_walletFragmentContainer).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.actMain_promotionsButton).isSelected = false
            findViewById<AppCompatButton>(R.id.actMain_walletButton).isSelected = true
            notifyVisibleFragment()
        }
    }

    /**
     * Fires only while the handler exists. The promotions fragment reloads at once if visible;
     * otherwise the reload is deferred through setPromotionsReload.
     */
    fun handlePromotionsReload() {
        promotionsReloadHandler?.let {
            val promotionTabIsActive = findViewById<AppCompatButton>(R.id.actMain_promotionsButton).isSelected

            if (promotionTabIsActive) {
                (supportFragmentManager.findFragmentById(R.id.actMain_promotionsFragmentContainer) as? PromotionsFragment)?.reloadData()
            } else {
                App.currentApp.setPromotionsReload()
            }
        }
    }

    /**
     * Compares the clicked view with each button by reference, so a view that matches none of the
     * three is ignored.
     */
    fun menuButtonOnClick(view: View) {
        if (view == findViewById<AppCompatButton>(R.id.actMain_promotionsButton)) {
            showPromotionsTab()
        } else if (view == findViewById<AppCompatButton>(R.id.actMain_walletButton)){
            showWalletTab()
        } else if (view == findViewById<AppCompatImageButton>(R.id.actMain_enterCodeButton)) {
            if (App.currentApp.currentConsumer == null) {
                Popup.showNeedLoginPopup()
            } else {
                // Falls back to the application context's package name when App has none.
                App.currentApp.navigateToPromoCodeScreen(App.currentApp.packageName ?: applicationContext.packageName, -1, "HomeScreen",null)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // This request/result pair is swallowed without reaching the base class.
        if (requestCode == App.REQ_CODE && resultCode == App.RESULT_CODE_FINISH_MODE) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView inflate any views.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // When params carries a non-empty storyly_params, the whole params bundle is handed to the
        // promotions fragment.
        val fragment: PromotionsFragment =
        if(intent?.extras!= null && !(intent?.extras?.get("params") as? Bundle)?.getString("storyly_params").isNullOrEmpty()){
            PromotionsFragment.newInstance((intent?.extras?.get("params") as? Bundle))
        } else{
            PromotionsFragment.newInstance()
        }

        fragment.setPageChangeRequestListener(this)
        // commitNow attaches the fragments synchronously, so the findFragmentById calls in
        // notifyVisibleFragment, run by the tab switch just below, already see them.
        supportFragmentManager.beginTransaction().replace(R.id.actMain_promotionsFragmentContainer, fragment).commitNow()

        supportFragmentManager.beginTransaction().replace(R.id.actMain_walletFragmentContainer, WalletFragment.newInstance()).commitNow()
        // Reset before handleDeeplink, which may set it back to false.
        lanraliaShow=true
        intentExtras = if (intent != null) intent.extras else null

        // With no handled deeplink, the app-level willWalletShow flag picks the starting tab; the
        // wallet choice still needs a signed-in user.
        if (!handleDeeplink(intentExtras)) {
            if (App.currentApp.willWalletShow()) {
                showWalletTab()
            } else {
                showPromotionsTab()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // The new extras are not run through handleDeeplink; only isShowWallet is read, in the
        // next onResume.
        intentExtras = intent?.extras
    }

    override fun onPageChangeRequested(pageType: PageType) {
        when (pageType) {
            MainActivity.PageType.PROMOTIONS -> showPromotionsTab()
            MainActivity.PageType.WALLET -> showWalletTab()
        }
    }

    /**
     * Dropping both the callback and the handler stops reloads while paused; onResume rebuilds
     * them.
     */
    override fun onPause() {
        super.onPause()
        promotionsReloadHandler?.removeCallbacks(reloadRunnable)
        promotionsReloadHandler = null
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // The key name says duration, but the value stored is the lastLoadTime timestamp.
        if (savedInstanceState.containsKey("promotionsLastLoadDuration")) {
            lastLoadTime = savedInstanceState.getLong("promotionsLastLoadDuration")
        }
    }

    override fun onResume() {
        super.onResume()
        // The unread count is refreshed on every resume so the navbar reflects changes made on
        // other screens.
        findViewById<NavbarView>(R.id.main_navBar).updateProfileIcon(App.currentApp.getUnreadNotificationCount())

        // With isShowWallet set, no handler is created, so no reload timer runs during this
        // resume.
        if (intentExtras?.getBoolean("isShowWallet") == true) {
            showWalletTab()
        }
        else {
            promotionsReloadHandler = Handler()

            if (lastLoadTime != 0L) {
                val diffTime = System.currentTimeMillis() - lastLoadTime

                // Example: a load 10 minutes ago gives diffTime 600,000 and a post after 1,200,000
                // ms. A load 40 minutes ago reloads at once.
                if (diffTime > RELOAD_PERIOD) {
                    handlePromotionsReload()
                }
                else {
                    promotionsReloadHandler!!.postDelayed(reloadRunnable, RELOAD_PERIOD - diffTime)
                }
            }
        }

        // App holds this deeplink until it is read here. Clearing it after handling means each one
        // is acted on once.
        val appsflyerDeeplink = App.currentApp.appsfliyerDeeplink

        if (appsflyerDeeplink != null) {
            handleDeeplink(appsflyerDeeplink)
            App.currentApp.appsfliyerDeeplink = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so the reload schedule survives recreation; onRestoreInstanceState reads it back.
        outState.putLong("promotionsLastLoadDuration", lastLoadTime)
        super.onSaveInstanceState(outState)
    }

    /**
     * Records the load time and restarts the timer for a full RELOAD_PERIOD, replacing any pending
     * run. This also arms the timer when onResume did not.
     */
    fun updateReloadTime() {
        lastLoadTime = System.currentTimeMillis()
        promotionsReloadHandler?.removeCallbacks(reloadRunnable)
        promotionsReloadHandler = Handler()
        promotionsReloadHandler!!.postDelayed(reloadRunnable, RELOAD_PERIOD)
    }
}
