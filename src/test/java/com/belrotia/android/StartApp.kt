/*
 * Follows the app from its launch intent. It builds the launcher activity, then up to five times
 * idles the main looper for three seconds and builds whatever activity the current one started. It
 * stops early when nothing was started, then prints the visible, non-blank text of the last
 * screen, depth first.
 */
package com.belrotia.android

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts the app from its launcher in Robolectric and prints where it went and what that screen shows (README). */
class StartApp : AppTest() {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // setup takes the screen through create, start and resume before any looper time passes.
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println("Started ${activity.javaClass.simpleName}")
        for (hop in 1..5) {
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
            // Reading consumes the intent; null means this screen started nothing, so the walk
            // ends here.
            val next: Intent = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            println("Went to ${activity.javaClass.simpleName}")
        }
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        println("Screen ${activity.javaClass.simpleName} shows:")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // A hidden view hides its whole subtree, so nothing under it is printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.javaClass.simpleName} '${view.text}'")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
