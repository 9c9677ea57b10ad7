/*
 * The application object holds process-wide state: a static reference to itself, the activity in
 * front, and values kept in one private preferences file. Some of these values are cached in
 * memory and others are re-read on every access. Each navigateTo method checks the caller's
 * package name, builds an explicit intent (objects become JSON through the shared Moshi instance)
 * and starts it from currentActivity, most of them for a result with REQ_CODE. One-shot flags are
 * written by a set method and consumed by a will or can method, which returns true once and then
 * removes the key. onCreate must run first: it assigns currentApp and sharedPref, registers the
 * activity tracker, and starts the attribution and feedback libraries.
 */
package com.galrevik.dahadaha

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDex
import co.lanralia.feedback.Lanralia
import co.lanralia.feedback.api.ConstantsApp
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.galrevik.dahadaha.helpers.DateJsonAdapter
import com.galrevik.dahadaha.helpers.DeeplinkHelper
import com.galrevik.dahadaha.models.ConsumerData
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.models.RedirectData
import com.galrevik.dahadaha.models.SaveSurveyRequest
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.popups.CommentActivity
import com.galrevik.dahadaha.screens.GdprActivity
import com.galrevik.dahadaha.screens.GdprDetailActivity
import com.galrevik.dahadaha.screens.LoginActivity
import com.galrevik.dahadaha.screens.MainActivity
import com.galrevik.dahadaha.screens.NotificationsActivity
import com.galrevik.dahadaha.screens.OnboardingActivity
import com.galrevik.dahadaha.screens.OtpActivity
import com.galrevik.dahadaha.screens.OutletsActivity
import com.galrevik.dahadaha.screens.PrizesActivity
import com.galrevik.dahadaha.screens.ProfileActivity
import com.galrevik.dahadaha.screens.PromoCodeActivity
import com.galrevik.dahadaha.screens.PromoCodeCapActivity
import com.galrevik.dahadaha.screens.PromoRedeemActivity
import com.galrevik.dahadaha.screens.PromotionDetailActivity
import com.galrevik.dahadaha.screens.ReceiptCaptureActivity
import com.galrevik.dahadaha.screens.ReceiptDetailActivity
import com.galrevik.dahadaha.screens.ReceiptPreActivity
import com.galrevik.dahadaha.screens.SupportActivity
import com.galrevik.dahadaha.screens.SurveyActivity
import com.galrevik.dahadaha.screens.WebViewActivity
import com.galrevik.dahadaha.screens.WinActivity
import com.galrevik.dahadaha.screens.WinCodeActivity
import com.galrevik.dahadaha.screens.WinQrActivity
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.Date

class App : Application() {
    companion object {
        /**
         * Assigned only in onCreate, so it is the same object as this; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var currentApp: App
        /**
         * Every startActivityForResult call in this class uses this one code, so a result cannot
         * reveal which screen returned by request code alone.
         */
        const val REQ_CODE = 16
        const val RESULT_CODE_BACK_MODE = 2 // go back
        const val RESULT_CODE_FINISH_MODE = 32 // finish page
    }

    /**
     * While this is null, each navigateTo call reaches startActivity only through ?., so it
     * silently does nothing and shows no screen.
     */
    var currentActivity: AppCompatActivity? = null

    /**
     * Assigned in onCreate; every preference-backed property and flag method below throws if used
     * before then.
     */
    private lateinit var sharedPref: SharedPreferences

    /**
     * Set by the attribution listener in onCreate to a Bundle that wraps the deep link bundle
     * under "params". It lives only in memory, holds only the latest deep link, and is lost when
     * the process dies.
     */
    var appsfliyerDeeplink: Bundle? = null

    /**
     * Lazily cached string. The first read loads it from preferences, and the setter writes
     * through with apply(), which updates the in-memory preferences at once and writes to disk in
     * the background. Passing null to putString removes the key.
     */
    var webViewUserData: String? = null
        get() {
            // Null means both "not loaded yet" and "not stored", so while nothing is stored, every
            // read queries the preferences again.
            if (field == null) {
                field = sharedPref.getString("webViewUserData", null)
            }
            return field
        }
        set(value) {
            field = value
            sharedPref.edit()?.putString("webViewUserData", field)?.apply()
        }

    /**
     * Same lazy, write-through pattern as webViewUserData. onCreate hands a stored value to
     * AppsFlyer as the customer user id, and onLogout clears it.
     */
    var webViewCDSUUID: String? = null
        get() {
            if (field == null) {
                field = sharedPref.getString("webViewCDSUUID", null)
            }
            return field
        }
        set(value) {
            field = value
            sharedPref.edit()?.putString("webViewCDSUUID", field)?.apply()
        }

    /**
     * Cached object stored as JSON. The first read decodes the stored string with Moshi, and a
     * malformed string makes fromJson throw to the caller of the getter.
     */
    var currentConsumer: ConsumerData? = null
        get() {
            if (field == null) {
                sharedPref.getString("currentConsumer", null)?.let {
                    field = moshi.adapter(ConsumerData::class.java).fromJson(it)
                }
            }

            return field
        }
        set(value) {
            field = value
            // The whole object is re-serialized on each assignment. Changing a property of the
            // instance returned by the getter is not persisted until the property is assigned
            // again.
            val string = moshi.adapter<ConsumerData>(ConsumerData::class.java).toJson(field)
            sharedPref.edit()?.putString("currentConsumer", string)?.apply()
        }

    /**
     * Same JSON-backed pattern as currentConsumer, but stored under the key "userRedirectData",
     * not the property name. onLogout does not clear it.
     */
    var redirectData: RedirectData? = null
        get() {
            if (field == null) {
                sharedPref.getString("userRedirectData", null)?.let {
                    field = moshi.adapter(RedirectData::class.java).fromJson(it)
                }
            }

            return field
        }
        set(value) {
            field = value
            val string = moshi.adapter<RedirectData>(RedirectData::class.java).toJson(field)
            sharedPref.edit()?.putString("userRedirectData", string)?.apply()
        }

    /**
     * Unlike the cached properties above, the getter re-reads preferences on every access and
     * overwrites the backing field. The field therefore never serves as a cache, and the value
     * defaults to false under the key "logout".
     */
    var redirectLogoutState = false
        get() {
            field = sharedPref.getBoolean("logout", false)
            return field
        }
        set(value) {
            field = value
            sharedPref.edit()?.putBoolean("logout", field)?.apply()
        }

    /**
     * Same always-re-read pattern as redirectLogoutState, stored under "redirectLoginPage" with a
     * default of false.
     */
    var redirectLoginPage = false
        get() {
            field = sharedPref.getBoolean("redirectLoginPage", false)
            return field
        }
        set(value) {
            field = value
            sharedPref.edit()?.putBoolean("redirectLoginPage", field)?.apply()
        }

    /**
     * Always re-read from preferences, so it returns null until set. Neither onLogout nor any
     * other code in this class clears it.
     */
    var logedInCDSVersion: String? = null
        get() {
            field = sharedPref.getString("logedInCDSVersion", null)
            return field
        }
        set(value) {
            field = value
            sharedPref.edit()?.putString("logedInCDSVersion", field)?.apply()
        }

    /**
     * Built when the object is constructed, before attachBaseContext and onCreate, so accessors
     * can use it as soon as sharedPref exists. KotlinJsonAdapterFactory handles Kotlin classes by
     * reflection, and Date values go through DateJsonAdapter.
     */
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).add(Date::class.java, DateJsonAdapter()).build()

    /**
     * Passed to AppsFlyerLib.init in onCreate.
     */
    private val appsFlyerDevKey = "YOUR_APPSFLYER_DEV_KEY"

    /**
     * Runs before onCreate. MultiDex.install loads secondary dex files on runtimes without native
     * multidex support and does nothing on newer ones.
     */
    public override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    /**
     * One-shot read. Example: after setPromotionDetailAvailable(true), the first call returns true
     * and removes the key, so the next call returns false. A stored false is left in place and
     * returns false.
     */
    fun canPromotionDetailShow(): Boolean {
        val result = currentApp.sharedPref.getBoolean("promotionDetailAvailable", false)
        if (result) {
            currentApp.sharedPref.edit().remove("promotionDetailAvailable").apply()
        }
        return result
    }

    /**
     * Removing the key makes the next willLaunchReviewFlow return false without having shown
     * anything.
     */
    fun clearLaunchReviewFlow() {
        currentApp.sharedPref.edit().remove("showInAppReview").apply()
    }

    fun clearReceiptPromotionID() {
        currentApp.sharedPref.edit().remove("receiptPromotionID").apply()
    }

    /**
     * Returns -1 when no id is stored, which is also the state after clearReceiptPromotionID.
     */
    fun getReceiptPromotionID(): Int {
        return currentApp.sharedPref.getInt("receiptPromotionID", -1)
    }

    /**
     * Returns 0 when nothing is stored. onLogout writes 0 explicitly through
     * setUnreadNotificationCount.
     */
    fun getUnreadNotificationCount(): Int {
        return currentApp.sharedPref.getInt("unreadNotificationCount", 0)
    }

    /**
     * After this call, willOnboardingShow returns false for good, since no code in this class
     * removes "onboardingFinished", not even onLogout.
     */
    fun handleOnboardingFinish() {
        sharedPref.edit().putBoolean("onboardingFinished", true).apply()
    }

    /**
     * Brings the app back to MainActivity. The intent is built from applicationContext but started
     * from currentActivity. With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task,
     * the activities above it are finished and the intent is delivered to it. data travels under
     * "params", the same key used in the attribution deep link bundle.
     */
    fun navigateBackHome(data: Bundle? = null, callingPackageName: String?, storylyParams: Uri? = null, isShowWallet: Boolean? = false) {
        callingPackageName?.let {
            // Compares against a string literal, not packageName, so it matches only while the
            // application id equals that string. A null caller name skips the whole block through
            // let.
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(applicationContext, MainActivity::class.java)
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                mIntent.putExtra("params", data)
                mIntent.putExtra("params", data)
                mIntent.putExtra("isShowWallet", isShowWallet)
                currentActivity?.startActivity(mIntent)
            }
        }
    }

    /**
     * promotionData arrives already as a string, so no Moshi serialization happens here. The
     * result returns to currentActivity under REQ_CODE.
     */
    fun navigateToCapPromoCodeScreen(callingPackageName: String?, promotionData: String?, promotionID: Int? = null, comingScreen: String? = "") {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, PromoCodeCapActivity::class.java)
                mIntent.putExtra("promotionData", promotionData)
                mIntent.putExtra("promotionID", promotionID)
                mIntent.putExtra("comingScreen", comingScreen)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * Unlike navigateToPromotionDetail, the PromotionData object goes into the intent as is, not
     * as JSON, so CommentActivity must read it with the matching typed getter under
     * "promotionData".
     */
    fun navigateToCommentScreen(callingPackageName: String?, promotionData: PromotionData, comingScreen: String? = "", willLanraliaEventTrigger: Boolean?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, CommentActivity::class.java)
                mIntent.putExtra("promotionData", promotionData)
                mIntent.putExtra("comingScreen", comingScreen)
                mIntent.putExtra("willLanraliaEventTrigger", willLanraliaEventTrigger)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }


    /**
     * Started without a result, so the caller gets no onActivityResult from the GDPR screen.
     */
    fun navigateToGdpr(callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, GdprActivity::class.java)
                currentActivity?.startActivity(mIntent)
            }
        }
    }

    /**
     * The receiving screen reads title and url under "contentTitle" and "contentUrl", not under
     * the parameter names.
     */
    fun navigateToGdprDetail(title: String, url: String, callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, GdprDetailActivity::class.java)
                mIntent.putExtra("contentTitle", title)
                mIntent.putExtra("contentUrl", url)
                currentActivity?.startActivity(mIntent)
            }
        }
    }

    /**
     * The "url" extra is added only for a non-empty string, so for null or "" LoginActivity finds
     * no "url" extra at all.
     */
    fun navigateToLogin(url: String? = null, callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, LoginActivity::class.java)
                if (!url.isNullOrEmpty()) {
                    mIntent.putExtra("url", url)
                }
                currentActivity?.startActivity(mIntent)
            }
        }
    }

    /**
     * Started for a result with REQ_CODE, like most screens that can change data the caller shows.
     */
    fun navigateToNotifications(callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, NotificationsActivity::class.java)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * overridePendingTransition(0, 0) must follow startActivity. It turns off the enter and exit
     * animation for this one switch.
     */
    fun navigateToOnboarding(callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, OnboardingActivity::class.java)
                currentActivity?.startActivity(mIntent)
                currentActivity?.overridePendingTransition(0, 0)
            }
        }
    }

    /**
     * Opens the OTP screen with the full context of a code entry.
     */
    fun navigateToOtpScreen(
        configurationID: String?,
        currencyID: String?,
        flowLabel: String?,
        promotionID: Int,
        promotionTypeID: Int,
        callingPackageName: String?,
        promotionData: String,
        promotionIsDrawing: Boolean,
        checkCodeResponse: String,
        enteredPincode: String,
        capAmount: Int,
        isCapCollection: Boolean,
        callingScreen: String? = "",
        isCommentWin: Boolean?
    ) {
        // configurationID, currencyID and flowLabel become "" when null, so OtpActivity never
        // reads null for them. Several keys differ from the parameter names: checkCodeResponse
        // goes under "checkCodeResponseData" and capAmount under "totalCapAmount".
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, OtpActivity::class.java)
                mIntent.putExtra("configurationID", configurationID ?: "")
                mIntent.putExtra("currencyID", currencyID ?: "")
                mIntent.putExtra("flowLabel", flowLabel ?: "")
                mIntent.putExtra("promotionID", promotionID)
                mIntent.putExtra("promotionTypeID", promotionTypeID)
                mIntent.putExtra("promotionData", promotionData)
                mIntent.putExtra("promotionIsDrawing", promotionIsDrawing)
                mIntent.putExtra("checkCodeResponseData", checkCodeResponse)
                mIntent.putExtra("enteredPincode", enteredPincode)
                mIntent.putExtra("totalCapAmount", capAmount)
                mIntent.putExtra("isCapCollection", isCapCollection)
                mIntent.putExtra("callingScreen", callingScreen)
                mIntent.putExtra("isCommentWin", isCommentWin)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * "promotionID" is added only when non-null. The receiver can tell "no promotion" from any id
     * by the extra being absent.
     */
    fun navigateToOutlets(promotionID: Int?, callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, OutletsActivity::class.java)
                promotionID?.let {
                    mIntent.putExtra("promotionID", it)
                }
                currentActivity?.startActivity(mIntent)
            }
        }
    }

    /**
     * All five values are passed as is, and totalPoint is a plain Int extra under "totalPoint".
     */
    fun navigateToPrizesScreen(configurationID: String, currencyID: String, prizeListHeader: String, promotionName: String, totalPoint: Int, callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, PrizesActivity::class.java)
                mIntent.putExtra("configurationID", configurationID)
                mIntent.putExtra("currencyID", currencyID)
                mIntent.putExtra("prizeListHeader", prizeListHeader)
                mIntent.putExtra("promotionName", promotionName)
                mIntent.putExtra("totalPoint", totalPoint)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * Plain start without a result.
     */
    fun navigateToProfile(callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, ProfileActivity::class.java)
                currentActivity?.startActivity(mIntent)
            }
        }
    }

    /**
     * The keys differ from the neighbouring methods. The type id goes under "promotionTypeId"
     * (lowercase d), while navigateToOtpScreen uses "promotionTypeID", and comingScreen is stored
     * as "callingScreen".
     */
    fun navigateToPromoCodeScreen(callingPackageName: String?, promotionTypeID: Int?, comingScreen: String? = "", isCommentWin: Boolean?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, PromoCodeActivity::class.java)
                mIntent.putExtra("promotionTypeId", promotionTypeID)
                mIntent.putExtra("callingScreen", comingScreen)
                mIntent.putExtra("isCommentWin", isCommentWin)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * VoucherData is serialized to JSON with the shared Moshi instance and passed as a String
     * under "VoucherData". The receiver decodes it with a matching adapter.
     */
    fun navigateToPromoRedeemScreen(voucherData: VoucherData, callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, PromoRedeemActivity::class.java)
                val string = moshi.adapter(VoucherData::class.java).toJson(voucherData)
                mIntent.putExtra("VoucherData", string)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * The promotion travels as JSON under "PromotionData" (capital P), whereas
     * navigateToCapPromoCodeScreen and navigateToCommentScreen use "promotionData". promotionID
     * and showLanraliaEvent are added as well.
     */
    fun navigateToPromotionDetail(promotionData: PromotionData?, callingPackageName: String?, promotionId: Int? = null, showLanraliaEvent: Boolean? = false) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, PromotionDetailActivity::class.java)
                val string = moshi.adapter(PromotionData::class.java).toJson(promotionData)
                mIntent.putExtra("PromotionData", string)
                mIntent.putExtra("promotionID", promotionId)
                mIntent.putExtra("showLanraliaEvent", showLanraliaEvent)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * Opens receipt capture for a result with no extras.
     */
    fun navigateToReceiptCaptureScreen(callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, ReceiptCaptureActivity::class.java)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * The receipt id goes under "receiptID".
     */
    fun navigateToReceiptDetail(id: Int, callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, ReceiptDetailActivity::class.java)
                mIntent.putExtra("receiptID", id)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * Opens the receipt pre-screen for a result with no extras.
     */
    fun navigateToReceiptPreScreen(callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, ReceiptPreActivity::class.java)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * Plain start without a result.
     */
    fun navigateToSupport(callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, SupportActivity::class.java)
                currentActivity?.startActivity(mIntent)
            }
        }
    }

    /**
     * The survey request is serialized to JSON under "SurveyRequestData".
     */
    fun navigateToSurvey(surveyData: SaveSurveyRequest, callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, SurveyActivity::class.java)
                val string = moshi.adapter(SaveSurveyRequest::class.java).toJson(surveyData)
                mIntent.putExtra("SurveyRequestData", string)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * The URL goes under "UrlToLoad", and the caller gets no result back.
     */
    fun navigateToWebView(urlToLoad: String, callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, WebViewActivity::class.java)
                mIntent.putExtra("UrlToLoad", urlToLoad)
                currentActivity?.startActivity(mIntent)
            }
        }
    }

    /**
     * navigateToWinCodeScreen, navigateToWinQrScreen and navigateToWinScreen put identical extras
     * and differ only in the target activity. A change to these keys has to be made in all three.
     */
    fun navigateToWinCodeScreen(voucherData: VoucherData, callingPackageName: String?, callingScreen: String? = "", willLanraliaEventTrigger: Boolean? = false) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, WinCodeActivity::class.java)
                val string = moshi.adapter(VoucherData::class.java).toJson(voucherData)
                mIntent.putExtra("VoucherData", string)
                mIntent.putExtra("callingScreen", callingScreen)
                mIntent.putExtra("willLanraliaEventTrigger", willLanraliaEventTrigger)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * Same extras as navigateToWinCodeScreen, but opens WinQrActivity.
     */
    fun navigateToWinQrScreen(voucherData: VoucherData, callingPackageName: String?, callingScreen: String? = "", willLanraliaEventTrigger: Boolean? = false) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, WinQrActivity::class.java)
                val string = moshi.adapter(VoucherData::class.java).toJson(voucherData)
                mIntent.putExtra("VoucherData", string)
                mIntent.putExtra("callingScreen", callingScreen)
                mIntent.putExtra("willLanraliaEventTrigger", willLanraliaEventTrigger)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * Same extras as the other two win methods, but opens WinActivity.
     */
    fun navigateToWinScreen(voucherData: VoucherData, callingPackageName: String?, callingScreen: String? = "", willLanraliaEventTrigger: Boolean? = false) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val mIntent = Intent(currentActivity, WinActivity::class.java)
                val string = moshi.adapter(VoucherData::class.java).toJson(voucherData)
                mIntent.putExtra("VoucherData", string)
                mIntent.putExtra("callingScreen", callingScreen)
                mIntent.putExtra("willLanraliaEventTrigger", willLanraliaEventTrigger)
                currentActivity?.startActivityForResult(mIntent, REQ_CODE)
            }
        }
    }

    /**
     * currentApp and sharedPref are assigned before anything else, so the lifecycle callbacks, the
     * getters read below (webViewCDSUUID) and any code that reaches App.currentApp find them
     * ready.
     */
    override fun onCreate() {
        currentApp = this
        sharedPref = getSharedPreferences("DahaDahaPreferences", Context.MODE_PRIVATE)

        // Creation and resume set currentActivity, and its destruction clears it. It therefore
        // holds the most recently created or resumed activity while it lives, or null when that
        // activity is not an AppCompatActivity. Every navigateTo method starts its screen from it.
        currentApp.registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                currentActivity = activity as? AppCompatActivity
            }

            override fun onActivityDestroyed(activity: Activity) {
                // The identity check keeps a newer activity tracked. Example: A resumes, B is
                // created and resumed, then A is destroyed; currentActivity stays B.
                if (currentActivity === activity) currentActivity = null
            }
            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity as? AppCompatActivity
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
        })

        super.onCreate()

        // From API 28, a WebView data directory can be used by only one process. In any process
        // whose name differs from the package name, a suffix gives it its own directory, and this
        // must happen before that process uses any WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (packageName != getProcessName()) {
                WebView.setDataDirectorySuffix(getProcessName())
            }
        }

        // Only onAppOpenAttribution acts on its data. It reads the "af_dp" value, skips it when
        // empty, turns it into a bundle through DeeplinkHelper and stores it in
        // appsfliyerDeeplink. The other callbacks keep nothing.
        val conversionListener = object : AppsFlyerConversionListener {
            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
                data?.map { }

                data?.let { attributionParams ->
                    attributionParams["af_dp"]?.let { deeplinkParam ->
                        if (deeplinkParam.isNotEmpty()) {
                            val deeplink = Uri.parse(deeplinkParam)
                            val bundle = DeeplinkHelper.setupDeeplinkBundle(deeplink)
                            appsfliyerDeeplink = bundleOf("params" to bundle)
                        }
                    }
                }
            }

            override fun onAttributionFailure(error: String?) {}

            override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                data?.map { }
            }

            override fun onConversionDataFail(error: String?) {}
        }

        // init with the listener comes before start, so attribution callbacks are wired before the
        // SDK begins reporting.
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, conversionListener, applicationContext)
        AppsFlyerLib.getInstance().setAppId("com.galrevik.dahadaha")
        AppsFlyerLib.getInstance().start(this)
        // The customer user id is set only when a UUID is already stored. A login later in this
        // process does not reach this line.
        webViewCDSUUID?.let {
            AppsFlyerLib.getInstance().setCustomerUserId(it)
        }
        AppsFlyerLib.getInstance().setDebugLog(false)

        // The feedback component, with its app id, key and URLs from settings.
        Lanralia.boot(
            this,
            System.getProperty("lanralia.app.id", ""),
            System.getProperty("lanralia.access.key", ""),
            System.getProperty("lanralia.api.url", ConstantsApp.URL),
            System.getProperty("lanralia.feedback.url", ""),
            System.getProperty("lanralia.event.url", "").ifEmpty { null }
        )
    }

    /**
     * Assigning null through the setters removes the three stored identity keys and clears their
     * caches. The unread count is reset, and then the change is broadcast. redirectData, the
     * redirect flags, logedInCDSVersion and the onboarding flag stay as they were.
     */
    fun onLogout() {
        currentApp.webViewUserData = null
        currentApp.webViewCDSUUID = null
        currentApp.currentConsumer = null
        setUnreadNotificationCount(0)
        sendLoggedBroadcast(currentApp.packageName)
    }

    /**
     * Sends the same "user-logged-in-out" action for both login and logout, so receivers must
     * check the current state themselves. LocalBroadcastManager delivers it only to receivers
     * registered inside this process.
     */
    fun sendLoggedBroadcast(callingPackageName: String?) {
        callingPackageName?.let {
            if (callingPackageName == "com.galrevik.dahadaha") {
                val intent = Intent("user-logged-in-out")
                LocalBroadcastManager.getInstance(currentApp.applicationContext).sendBroadcast(intent)
            }
        }
    }

    /**
     * Sets the flag that willContentRefresh consumes.
     */
    fun setContentNeedRefresh() {
        currentApp.sharedPref.edit().putBoolean("refresh-content", true).apply()
    }

    /**
     * Sets the flag that willLaunchReviewFlow consumes and clearLaunchReviewFlow removes.
     */
    fun setLaunchReviewFlow() {
        currentApp.sharedPref.edit().putBoolean("showInAppReview", true).apply()
    }

    /**
     * Sets the flag that willPopupClose consumes.
     */
    fun setPopupClose() {
        currentApp.sharedPref.edit().putBoolean("closePopup", true).apply()
    }

    /**
     * Stores the flag that canPromotionDetailShow consumes. Passing false stores false, not a
     * removal.
     */
    fun setPromotionDetailAvailable(status: Boolean) {
        currentApp.sharedPref.edit().putBoolean("promotionDetailAvailable", status).apply()
    }

    /**
     * Sets the flag that willPromotionsReload consumes.
     */
    fun setPromotionsReload() {
        currentApp.sharedPref.edit().putBoolean("reloadPromotions", true).apply()
    }

    /**
     * Stores the id that getReceiptPromotionID returns until clearReceiptPromotionID removes it.
     */
    fun setReceiptPromotionID(id: Int) {
        currentApp.sharedPref.edit().putInt("receiptPromotionID", id).apply()
    }

    /**
     * Overwrites the stored count that getUnreadNotificationCount returns.
     */
    fun setUnreadNotificationCount(count: Int) {
        currentApp.sharedPref.edit().putInt("unreadNotificationCount", count).apply()
    }

    /**
     * Sets the flag that willWalletShow consumes.
     */
    fun setWalletShow() {
        currentApp.sharedPref.edit().putBoolean("showWallet", true).apply()
    }

    /**
     * One-shot read. Example: setContentNeedRefresh(), then willContentRefresh() returns true and
     * removes the key, and a second call returns false. apply() updates the in-memory preferences
     * at once, so the second call already sees the removal.
     */
    fun willContentRefresh(): Boolean {
        val result = currentApp.sharedPref.getBoolean("refresh-content", false)
        if (result) {
            currentApp.sharedPref.edit().remove("refresh-content").apply()
        }
        return result
    }

    /**
     * Consumes the review flag the same way, so only the first caller after setLaunchReviewFlow
     * sees true.
     */
    fun willLaunchReviewFlow(): Boolean {
        val result = currentApp.sharedPref.getBoolean("showInAppReview", false)
        if (result) {
            currentApp.sharedPref.edit().remove("showInAppReview").apply()
        }
        return result
    }

    /**
     * Not one-shot. It returns true on every call until handleOnboardingFinish stores true under
     * "onboardingFinished".
     */
    fun willOnboardingShow(): Boolean {
        return sharedPref.getBoolean("onboardingFinished", false) == false
    }

    /**
     * Consumes the flag set by setPopupClose, returning true once and then false.
     */
    fun willPopupClose(): Boolean {
        val result = currentApp.sharedPref.getBoolean("closePopup", false)
        if (result) {
            currentApp.sharedPref.edit().remove("closePopup").apply()
        }
        return result
    }

    /**
     * Consumes the flag set by setPromotionsReload, returning true once and then false.
     */
    fun willPromotionsReload(): Boolean {
        val result = currentApp.sharedPref.getBoolean("reloadPromotions", false)
        if (result) {
            currentApp.sharedPref.edit().remove("reloadPromotions").apply()
        }
        return result
    }

    /**
     * Consumes the flag set by setWalletShow, returning true once and then false.
     */
    fun willWalletShow(): Boolean {
        val result = currentApp.sharedPref.getBoolean("showWallet", false)
        if (result) {
            currentApp.sharedPref.edit().remove("showWallet").apply()
        }
        return result
    }
}
