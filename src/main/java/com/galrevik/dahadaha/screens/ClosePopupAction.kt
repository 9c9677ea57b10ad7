/*
 * No-argument action that calls App.currentApp.setPopupClose(); its shared instance is
 * OtpActivity's navbar back-button handler.
 */
package com.galrevik.dahadaha.screens

import com.galrevik.dahadaha.App

class ClosePopupAction : () -> Unit {
    override fun invoke() {
        App.currentApp.setPopupClose()
    }

    companion object {
        val instance = ClosePopupAction()
    }
}
