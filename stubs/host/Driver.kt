/*
 * The host's activity manager, for runs of the app in Robolectric: Robolectric records the
 * activities the app starts but opens none, so this opens them as Android would. It keeps the
 * back stack (FLAG_ACTIVITY_CLEAR_TOP clears down to the screen), lets the main looper and the
 * app's network calls run until the app is quiet, hands a finished screen's result to the one
 * below it, and finds and taps views by their id names. AppHost and the tests drive the app with it.
 */
package stubs.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class Driver {

    val app = RuntimeEnvironment.getApplication()!!.also { Host.firebase(it); Review.install(it) }
    private val stack = mutableListOf<ActivityController<out Activity>>()

    val activity: Activity get() = stack.last().get()
    val screens: List<Activity> get() = stack.map { it.get() }

    /** Starts the app as the launcher does, or with the given intent, and follows what it opens. */
    fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): Driver {
        open(intent)
        return follow()
    }

    /** Called each time the app has settled on a screen: before the next one opens, and when quiet. */
    var onShow: ((Driver) -> Unit)? = null

    private var shown: Activity? = null

    private fun show() {
        shown = activity
        onShow?.invoke(this)
    }

    /** Runs the app until it is quiet, opening each screen it starts and closing each it finishes. */
    fun follow(): Driver {
        while (true) {
            val next = settle()
            val top = stack.lastOrNull()
            when {
                next != null -> { if (top != null && top.get() !== shown) show(); open(next) }
                top != null && top.get().isFinishing -> close(top)
                else -> { show(); return this }
            }
        }
    }

    /**
     * Lets the main looper and the app's network calls run until nothing happens for a while: 2 s
     * of the looper's time (so a short delay, like the splash's, runs) with no screen started and
     * no network call under way (Host.busy). Animations, which keep the looper busy, don't count.
     */
    fun settle(): Intent? {
        val looper = shadowOf(Looper.getMainLooper())
        var quiet = 0
        while (quiet < 20) {
            shadowOf(app).nextStartedActivity?.let { return it }
            if (stack.lastOrNull()?.get()?.isFinishing == true) return null
            Thread.sleep(50)
            looper.idleFor(Duration.ofMillis(100))
            quiet = if (Host.busy()) 0 else quiet + 1
        }
        return null
    }

    private fun open(intent: Intent) {
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name ?: return
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val at = stack.indexOfFirst { it.get().javaClass.name == name }
            if (at >= 0) stack.subList(at, stack.size).toList().asReversed().forEach { it.pause().stop().destroy(); stack.remove(it) }
        }
        if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 && stack.lastOrNull()?.get()?.javaClass?.name == name) {
            stack.last().newIntent(intent)
            return
        }
        stack.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); stack.remove(it) }
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(Class.forName(name) as Class<out Activity>, intent).setup()
    }

    private fun close(top: ActivityController<out Activity>) {
        val result = shadowOf(top.get())
        top.pause().stop().destroy()
        stack.remove(top)
        stack.lastOrNull()?.let { below ->
            runCatching { shadowOf(below.get()).receiveResult(top.intent, result.resultCode, result.resultIntent) }
            below.start().resume()
        }
    }

    /** Ends the run: every open screen is destroyed, so none outlives it (as a process ends). */
    fun stop() {
        stack.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        stack.clear()
    }

    /** The shown views of the screen on top, then those of the dialogs open over it. */
    fun views(): List<View> =
        (listOf(activity.window.decorView) + dialogs().mapNotNull { it.dialog?.window?.decorView }).flatMap { walk(it) }

    fun dialogs(): List<DialogFragment> {
        fun all(f: List<Fragment>): List<Fragment> = f + f.flatMap { all(it.childFragmentManager.fragments) }
        return ((activity as? FragmentActivity)?.supportFragmentManager?.fragments?.let { all(it) } ?: emptyList())
            .filterIsInstance<DialogFragment>().filter { it.dialog?.isShowing == true }
    }

    fun find(id: String): View? = views().lastOrNull { idOf(it) == id }

    fun view(id: String): View = find(id) ?: error("no view $id shows on ${activity.javaClass.simpleName}: ${texts()}")

    /** Taps the view as a user would, then follows what the app does. */
    fun tap(id: String): Driver {
        view(id).performClick()
        return follow()
    }

    /** The user leaves the app (home) and comes back to it: the top screen stops, then resumes. */
    fun leaveAndReturn(): Driver {
        stack.last().pause().stop()
        follow()
        stack.last().restart().resume()
        return follow()
    }

    fun type(id: String, text: String): Driver {
        (view(id) as EditText).setText(text)
        return follow()
    }

    /** The texts that show, with the id names of their views ("-" for none). */
    fun texts(): List<Pair<String, String>> = views().filterIsInstance<TextView>().mapNotNull { v ->
        val text = (v.text?.takeIf { it.isNotBlank() } ?: (v as? EditText)?.hint ?: "").toString().replace('\n', ' ')
        if (text.isBlank()) null else (idOf(v) ?: "-") to text
    }

    fun idOf(v: View): String? =
        if (v.id == View.NO_ID || v.id == -1) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun walk(v: View): List<View> =
        if (!v.isShown) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
}
