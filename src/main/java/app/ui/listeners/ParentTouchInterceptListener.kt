/*
 * Stateless touch listener that lets a child view keep a gesture. It masks off pointer index bits
 * to detect the release, and returning false leaves normal touch handling to the view.
 */
package app.ui.listeners

import android.view.MotionEvent
import android.view.View

/** Keeps the parent from intercepting touch events until ACTION_UP */
object ParentTouchInterceptListener : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        v.parent.requestDisallowInterceptTouchEvent(true)
        if (event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
            v.parent.requestDisallowInterceptTouchEvent(false)
        }
        return false
    }
}
