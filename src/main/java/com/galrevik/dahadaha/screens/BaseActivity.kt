/*
 * Common base for the app's activities: subclasses that call super.onCreate get night mode forced
 * off and an analytics instance. They can block and restore touch input, and they pass a finish
 * result back up the activity stack.
 */
package com.galrevik.dahadaha.screens

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.galrevik.dahadaha.App
import com.google.firebase.analytics.FirebaseAnalytics

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {
    internal lateinit var firebaseAnalytics: FirebaseAnalytics
    var isInteractionEnable = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Firebase
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    fun disableInteraction() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        // FLAG_NOT_TOUCHABLE makes the window ignore touches until enableInteraction clears it;
        // this field mirrors that state.
        isInteractionEnable = false
    }

    fun enableInteraction(){
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        isInteractionEnable = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A child started with App.REQ_CODE that returns the finish-mode code makes this activity
        // return the same code and close without animation, so the finish cascades up the chain.
        if(requestCode == App.REQ_CODE && resultCode == App.RESULT_CODE_FINISH_MODE) {
            setResult(App.RESULT_CODE_FINISH_MODE)

                overridePendingTransition(0, 0)
                finish()


        }
    }
}
