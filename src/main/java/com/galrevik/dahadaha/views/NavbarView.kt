/*
 * A top navigation bar that inflates its own layout and shows or hides its buttons based on its
 * type and on the login state held by App.currentApp. Setting type reapplies every visibility and
 * the profile icon, so init and the login broadcast receiver both set type to itself to refresh
 * the bar. When a scrollView is assigned, the bar's background fades from transparent to white as
 * that view scrolls through the bar's height. The default click handlers call into App.currentApp
 * and its current activity. handleBackButtonClick and handleCloseButtonClick replace those
 * handlers.
 */
package com.galrevik.dahadaha.views

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import kotlin.jvm.JvmOverloads

class NavbarView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attributeSet, defStyle), NestedScrollView.OnScrollChangeListener {

  var scrollView: NestedScrollView? = null
    set(value) {
      field = value
      // Registers this bar as the scroll listener, and onScrollChange ignores events from any
      // other view.
      value?.setOnScrollChangeListener(this)
    }

  /**
   * Invoked by the locate button. When it is null, a click does nothing.
   */
  var locateButtonListener: (() -> Unit)? = null

  enum class Type {
    Main, Back, Close, Locate, Home
  }

  var type = Type.Main
    set(value) {
      // Main shows the logo and profile button, and shows login only when no consumer is logged
      // in. Back and Locate show the back button, Close and Home show the close button, and Locate
      // also shows the locate button.
      field = value
      findViewById<AppCompatImageView>(R.id.navbar_dahaDahaLogo).visibility = if (type == Type.Main) View.VISIBLE else View.GONE
      findViewById<AppCompatButton>(R.id.navbar_loginButton).visibility = if (type == Type.Main && App.currentApp.currentConsumer == null) View.VISIBLE else View.GONE
      findViewById<AppCompatImageButton>(R.id.navbar_profileButton).visibility = if (type == Type.Main) View.VISIBLE else View.GONE
      findViewById<AppCompatImageButton>(R.id.navbar_backButton).visibility = if (type == Type.Back || type == Type.Locate) View.VISIBLE else View.GONE
      findViewById<AppCompatImageButton>(R.id.navbar_closeButton).visibility = if (type == Type.Close || type == Type.Home) View.VISIBLE else View.GONE
      findViewById<AppCompatImageButton>(R.id.navbar_locateButton).visibility = if (type == Type.Locate) View.VISIBLE else View.GONE
      findViewById<AppCompatImageButton>(R.id.navbar_profileButton).setImageResource(if (App.currentApp.currentConsumer == null) R.drawable.navbar_profile_button_out_tinted else R.drawable.navbar_profile_button_in)
    }

  init {
    (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater)?.inflate(R.layout.view_navbar, this, true)

    // navbar_loginButton

    findViewById<View>(R.id.navbar_loginButton).setOnClickListener {
      App.currentApp.navigateToLogin(null, App.currentApp.packageName)
    }

    // navbar_profileButton
    findViewById<View>(R.id.navbar_profileButton).setOnClickListener {
      if (App.currentApp.packageName != null) {
        App.currentApp.navigateToProfile(App.currentApp.packageName)
      } else {
        App.currentApp.navigateToProfile(context?.packageName)
      }
    }

    // navbar_backButton
    findViewById<View>(R.id.navbar_backButton).setOnClickListener {
      try {
        App.currentApp.currentActivity?.onBackPressed()
      } catch (e: Exception) {
      }
    }

    // navbar_closeButton
    findViewById<View>(R.id.navbar_closeButton).setOnClickListener {
      // Home finishes the activity with RESULT_CODE_FINISH_MODE. Every other type behaves like a
      // back press.
      if (type == Type.Home) {
        App.currentApp.currentActivity?.setResult(App.RESULT_CODE_FINISH_MODE)
        App.currentApp.currentActivity?.finish()
      } else {
        App.currentApp.currentActivity?.onBackPressed()
      }
    }

    findViewById<View>(R.id.navbar_locateButton).setOnClickListener {
      locateButtonListener?.invoke()
    }

    // The self-assignment runs the setter so that the initial visibilities match Type.Main and the
    // current login state. It must come after inflation because the setter looks up the inflated
    // views.
    type = type
  }

  /**
   * Replaces the default back handler: the listener runs first, then the activity's back press.
   */
  fun handleBackButtonClick(listener: () -> Unit) {
    findViewById<View>(R.id.navbar_backButton).setOnClickListener {
      listener.invoke()
      App.currentApp.currentActivity?.onBackPressed()
    }
  }

  /**
   * Replaces the default close handler entirely, so Home no longer finishes with a result unless
   * the listener does so.
   */
  fun handleCloseButtonClick(listener: () -> Unit) {
    findViewById<View>(R.id.navbar_closeButton).setOnClickListener {
      listener.invoke()
    }
  }

  // refreshes the navbar when the user logs in or out
  private val loginStateReceiver = object : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
      type = type
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Listens only while attached, paired with the unregister in onDetachedFromWindow.
    LocalBroadcastManager.getInstance(App.currentApp.applicationContext).registerReceiver(loginStateReceiver, IntentFilter("user-logged-in-out"))
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    LocalBroadcastManager.getInstance(App.currentApp.applicationContext).unregisterReceiver(loginStateReceiver)
  }

  override fun onScrollChange(v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
    if (v != scrollView) return
    // Alpha rises linearly with scroll. With a height of 200, a scrollY of 100 gives alpha 127.
    // Past the bar's height the background is opaque white.
    if (scrollY > height) {
      setBackgroundColor(Color.WHITE)
    } else {
      setBackgroundColor(Color.argb((scrollY * 255f / height).toInt(), 255, 255, 255))
    }
  }

  /**
   * Shows the badge icon only when a consumer is logged in and the unread count is positive.
   */
  fun updateProfileIcon(totalUnreadCount: Int) {
    if (findViewById<AppCompatImageButton>(R.id.navbar_profileButton) == null) return
    findViewById<AppCompatImageButton>(R.id.navbar_profileButton).setImageResource(
            if (App.currentApp.currentConsumer == null)
              R.drawable.navbar_profile_button_out_tinted
            else
              if (totalUnreadCount > 0) R.drawable.navbar_profile_button_in_badge else R.drawable.navbar_profile_button_in
    )
  }
}
