/*
 * Turns a click on a popup button into navigation, choosing the action by kind and treating popup
 * as a PopupWinDrawing. Kind 0 finishes the current activity, calls navigateToLogin with
 * ApiClient.URL_PROFILE and the package name, then dismisses the popup. Kind 1 finishes the
 * current activity and branches on comingScreen. OtpScreen and PromotionDetailScreen go to
 * promotion detail. Any other value, null included, calls setContentNeedRefresh and
 * navigateBackHome, and WalletListScreen also calls setWalletShow. Other kinds throw
 * NullPointerException.
 */
package com.galrevik.dahadaha.popups

import android.view.View
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App

/**
 * popup is held as Any and cast only inside onClick, so a popup of another type fails with
 * ClassCastException at click time.
 */
class PopupActionListener(
    val kind: Int,
    val popup: Any,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // Because of the !!, a click with no current activity throws before any navigation
                // or dismissal happens.
                App.currentApp.currentActivity!!.finish()
                App.currentApp.navigateToLogin(
                    ApiClient.URL_PROFILE,
                    App.currentApp.packageName
                )
                (popup as PopupWinDrawing).dismiss()
            }



            1 -> {
                App.currentApp.currentActivity!!.finish()
                // This cast smart-casts popup to PopupWinDrawing for every branch below, so their
                // dismiss calls and field reads need no cast.
                when ((popup as PopupWinDrawing).comingScreen) {
                    "WalletListScreen" -> {
                        App.currentApp.setContentNeedRefresh()
                        App.currentApp.setWalletShow()
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        popup.dismiss()
                    }

                    "HomeScreen" -> {
                        App.currentApp.setContentNeedRefresh()
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        popup.dismiss()
                    }

                    "PromoCodeScreen" -> {
                        App.currentApp.setContentNeedRefresh()
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        popup.dismiss()
                    }

                    "OtpScreen", "PromotionDetailScreen" -> {
                        // Prefer the id of the attached promotion, fall back to the popup's own promo id
                        App.currentApp.navigateToPromotionDetail(
                            null, App.currentApp.packageName,
                            if(popup.promData?.promotionID != null) popup.promData?.promotionID else popup.promoID
                        )
                        popup.dismiss()
                    }

                    null -> {
                        App.currentApp.setContentNeedRefresh()
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        popup.dismiss()
                    }

                    else -> {
                        App.currentApp.setContentNeedRefresh()
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        popup.dismiss()
                    }
                }
            }

            else -> throw NullPointerException()
        }
    }
}
