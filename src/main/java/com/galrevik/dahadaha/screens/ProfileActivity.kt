package com.galrevik.dahadaha.screens

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.NotificationCountData
import com.galrevik.dahadaha.views.NavbarView
import com.google.firebase.analytics.FirebaseAnalytics
import retrofit2.Call
import retrofit2.Response

class ProfileActivity : BaseActivity() {
    var unreadNotificationCount = 0

    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateLoginState()
        }
    }

    fun updateNotificationDesc() {
        if (unreadNotificationCount > 0) {
            findViewById<TextView>(R.id.profile_notification_desc).let { textView ->
                textView.text = getString(R.string.profile_notification_desc, unreadNotificationCount)
                findViewById<TextView>(R.id.profile_notification_desc).visibility = View.VISIBLE
            }
        } else {
            // INVISIBLE rather than GONE keeps the row's layout space when there is nothing
            // unread.
            findViewById<TextView>(R.id.profile_notification_desc).let { textView ->
                textView.visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun updateLoginState() {
        // This runs in either state; when logged out a positive count still shows, only at half
        // alpha.
        updateNotificationDesc()

        // Both branches set every control on the screen (visibility, listener, icon, alpha), so
        // this can be called again after any login or logout. A control added to one branch needs
        // its counterpart in the other.
        App.currentApp.currentConsumer?.let { consumer ->
            findViewById<AppCompatTextView>(R.id.profile_title).visibility = View.GONE

            findViewById<AppCompatTextView>(R.id.profile_welcomeText).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.profile_name).let { label ->
                label.visibility = View.VISIBLE
                // A missing name part becomes an empty string and trim drops the extra space:
                // "Ada" with a null surname gives "Ada"; both null gives "".
                label.text = "${consumer.name ?: ""} ${consumer.surname ?: ""}".trim()
            }


            findViewById<AppCompatButton>(R.id.profile_loginButton).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.profile_loginButton).setOnClickListener(null)

            findViewById<AppCompatButton>(R.id.profile_logoutButton).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.profile_logoutButton).setOnClickListener(
                AuthClickListener(AuthClickListener.logout, this))

            findViewById<ImageView>(R.id.profile_notification_icon).setImageResource(R.drawable.bell)
            findViewById<AppCompatTextView>(R.id.profile_notification_title).alpha = 1f
            findViewById<AppCompatTextView>(R.id.profile_notification_desc).alpha = 1f
            findViewById<ImageView>(R.id.profile_notification_go).setImageResource(R.drawable.go)
            findViewById<ImageView>(R.id.profile_notification_item).setOnClickListener(NotificationLoginClickListener.notificationsListener)

            findViewById<ImageView>(R.id.profile_user_icon).setImageResource(R.drawable.settings)
            findViewById<AppCompatTextView>(R.id.profile_user_title).alpha = 1f
            findViewById<AppCompatTextView>(R.id.profile_user_desc).alpha = 1f
            findViewById<ImageView>(R.id.profile_user_go).setImageResource(R.drawable.go)
            findViewById<ImageView>(R.id.profile_user_item).setOnClickListener(NotificationLoginClickListener.loginListener)
        } ?: run {
            findViewById<AppCompatTextView>(R.id.profile_title).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.profile_welcomeText).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.profile_name).visibility = View.GONE

            findViewById<AppCompatButton>(R.id.profile_loginButton).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.profile_loginButton).setOnClickListener(
                AuthClickListener(AuthClickListener.login, this))

            findViewById<AppCompatButton>(R.id.profile_logoutButton).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.profile_logoutButton).setOnClickListener(null)

            findViewById<ImageView>(R.id.profile_notification_icon).setImageResource(R.drawable.bell_gray)
            findViewById<AppCompatTextView>(R.id.profile_notification_title).alpha = 0.5f
            findViewById<AppCompatTextView>(R.id.profile_notification_desc).alpha = 0.5f
            findViewById<ImageView>(R.id.profile_notification_go).setImageResource(R.drawable.go_gray)
            findViewById<ImageView>(R.id.profile_notification_item).setOnClickListener(null)

            findViewById<ImageView>(R.id.profile_user_icon).setImageResource(R.drawable.settings_gray)
            findViewById<AppCompatTextView>(R.id.profile_user_title).alpha = 0.5f
            findViewById<AppCompatTextView>(R.id.profile_user_desc).alpha = 0.5f
            findViewById<ImageView>(R.id.profile_user_go).setImageResource(R.drawable.go_gray)
            findViewById<ImageView>(R.id.profile_user_item).setOnClickListener(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // The count from the launching intent (default 0) is shown until the request in onResume
        // returns.
        unreadNotificationCount = intent.getIntExtra("unreadNotificationCount", 0)

        findViewById<NavbarView>(R.id.profile_navBar)?.let {
            it.type = NavbarView.Type.Back
        }

        findViewById<ImageView>(R.id.profile_support_item).setOnClickListener(HelpClickListener.supportListener)
        findViewById<ImageView>(R.id.profile_gdpr_item).setOnClickListener(HelpClickListener.gdprListener)

        findViewById<AppCompatTextView>(R.id.profile_versionText).let {
            it.text = getString(R.string.profile_bottom_version, "1.1.11")
        }

        updateLoginState()

        // The receiver redraws the screen on "user-logged-in-out". It is registered on the
        // application context's manager and must be unregistered in onDestroy, or the manager
        // keeps a reference to this activity.
        LocalBroadcastManager.getInstance(App.currentApp.applicationContext).registerReceiver(messageReceiver, IntentFilter("user-logged-in-out"))

    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(App.currentApp.applicationContext).unregisterReceiver(messageReceiver)
    }

    override fun onResume() {
        super.onResume()

        // No request is made without webViewCDSUUID; the count then keeps its previous value.
        App.currentApp.webViewCDSUUID?.let {
            ApiClient.shared.getNotificationCount(it)
                .enqueue(object : ApiCallback<List<NotificationCountData>>() {
                    override fun onResult(response: Response<List<NotificationCountData>>?) {
                        try {
                            val responseObject = response?.body()
                            unreadNotificationCount = responseObject?.firstOrNull()?.unreadCount ?: 0
                            updateNotificationDesc()

                            // The app-wide count is updated only after a response parses
                            // successfully.
                            App.currentApp.setUnreadNotificationCount(unreadNotificationCount)
                        } catch (exception: Exception) {
                        }
                    }

                    override fun onFailure(call: Call<List<NotificationCountData>>, t: Throwable) {
                    }

                    override fun showErrorMessageFor(response: Response<List<NotificationCountData>>) {
                    }
                })
        }

        firebaseAnalytics.logEvent("view_profile", Bundle().also {
            // The flag is sent as the string "true" or "false", not as a boolean.
            it.putString("is_logged_id", "${if (App.currentApp.currentConsumer != null) "true" else "false"}")
        })
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().also {
            it.putString(FirebaseAnalytics.Param.SCREEN_NAME, "profile_member")
            it.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "profile")
        })
    }

    /**
     * activity is used on logout, and on login when packageName is null.
     */
    class AuthClickListener constructor(private val mode: Int, private val activity: ProfileActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (mode) {
                login -> {
                    if (App.currentApp.packageName != null) {
                        App.currentApp.navigateToLogin(null, App.currentApp.packageName)
                    } else {
                        App.currentApp.navigateToLogin(null, activity.applicationContext.packageName)
                    }
                }
                logout -> {
                    // A throwaway WebView with JavaScript and DOM storage enabled is needed so
                    // localStorage.clear() can run; it is sent both through evaluateJavascript and
                    // as a javascript: URL.
                    val webView = WebView(activity)
                    webView.settings.javaScriptEnabled = true
                    webView.settings.domStorageEnabled = true
                    webView.clearCache(true)
                    webView.evaluateJavascript("localStorage.clear()") { }
                    webView.loadUrl("javascript:localStorage.clear()")
                    webView.clearFormData()
                    webView.clearHistory()
                    webView.clearSslPreferences()

                    WebStorage.getInstance().deleteAllData()

                    // Cookies are removed, then flushed so the removal also reaches persistent
                    // storage.
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush()

                    activity.firebaseAnalytics.logEvent("log_out", null)

                    App.currentApp.onLogout()

                    // The count is reset before the redraw so the notification description is
                    // hidden after logout.
                    activity.unreadNotificationCount = 0
                    activity.updateLoginState()
                }
            }
        }

        companion object {
            /**
             * Any mode other than these two does nothing on click.
             */
            val logout: Int = 0
            val login: Int = 1
        }
    }

    /**
     * The constructor is private, so only the two shared instances exist. They hold no activity,
     * so one instance can serve every screen.
     */
    class NotificationLoginClickListener private constructor(private val mode: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (mode) {
                notifications -> {
                    App.currentApp.navigateToNotifications(App.currentApp.packageName)
                }
                login -> {
                    App.currentApp.navigateToLogin(ApiClient.URL_PROFILE, App.currentApp.packageName)
                }
            }
        }

        companion object {
            private val notifications: Int = 0
            private val login: Int = 1
            val notificationsListener: NotificationLoginClickListener = NotificationLoginClickListener(notifications)
            val loginListener: NotificationLoginClickListener = NotificationLoginClickListener(login)
        }
    }

    class HelpClickListener private constructor(private val mode: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (mode) {
                support -> {
                    App.currentApp.navigateToSupport(App.currentApp.packageName)
                }
                gdpr -> {
                    App.currentApp.navigateToGdpr(App.currentApp.packageName)
                }
            }
        }

        companion object {
            private val support: Int = 0
            private val gdpr: Int = 1
            val supportListener: HelpClickListener = HelpClickListener(support)
            val gdprListener: HelpClickListener = HelpClickListener(gdpr)
        }
    }
}
