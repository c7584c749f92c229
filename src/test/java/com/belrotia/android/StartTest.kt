/*
 * Opens the splash screen with no signed-in session and lets one second of main-looper time pass.
 * It then expects the landing screen to have been started, and once built from that intent with
 * two more seconds, to show both its sign-up and log-in buttons.
 */
package com.belrotia.android

import android.view.View
import android.widget.Button
import com.belrotia.android.view.activity.LandingActivity
import com.belrotia.android.view.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class StartTest : AppTest() {
    @Test
    fun splashWithoutSessionGoesToLandingWithItsButtons() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LandingActivity::class.java.name, next.component!!.className)
        val landing = Robolectric.buildActivity(LandingActivity::class.java, next).setup().get()
        // Frames are paused by AppTest, so only this idling moves the landing screen's clock.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, landing.findViewById<Button>(R.id.buttonSignUp).visibility)
        assertEquals(View.VISIBLE, landing.findViewById<Button>(R.id.buttonLogin).visibility)
    }
}
