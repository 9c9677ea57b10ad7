/*
 * Reports a click and then feeds every touch to a gesture detector. It returns false so the view's
 * own touch handling still runs.
 */
package com.galrevik.dahadaha.screens

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class PostFragmentTouchListener(
            private val detector: GestureDetector
    ) : View.OnTouchListener {
        override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
            view.performClick()
            detector.onTouchEvent(motionEvent)
            return false
        }
    }
