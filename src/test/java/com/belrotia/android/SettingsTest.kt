/*
 * Checks the settings screen against the local Parse server. Each test creates and signs in a
 * fresh user, opens the screen with no extras, and acts through its views. Results are read back
 * three ways: the user row fetched with the master key, text found by walking the visible view
 * tree, and the intents the screen starts, as Robolectric records them. Where a test needs a state
 * the app can't create itself, such as an ended session or a blocked user, it changes the server
 * directly.
 */
package com.belrotia.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.belrotia.android.view.activity.EditProfileActivity
import com.belrotia.android.view.activity.LandingActivity
import com.belrotia.android.view.activity.ProfileViewsActivity
import com.belrotia.android.view.activity.SettingsActivity
import com.parse.ParseInstallation
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    /**
     * Whole-text match in the view or any descendant; a hidden view hides its subtree, so text
     * under a gone or invisible group never counts.
     */
    private fun shows(view: View, text: String): Boolean = view.visibility == View.VISIBLE &&
        ((view is TextView && view.text.toString() == text) || (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) }))

    /** Settings as the app opens it (no extras), for a signed-in user. */
    private fun open(fields: Map<String, Any> = emptyMap()): Pair<JSONObject, SettingsActivity> {
        // Fields go onto the user before the screen opens, so the screen loads them as the stored
        // settings.
        val user = Server.newUser(fields)
        Server.logIn(user)
        return Pair(user, Robolectric.buildActivity(SettingsActivity::class.java).setup().get())
    }

    /**
     * Uses the master key, so the row can still be read after the user's session has ended.
     */
    private fun stored(user: JSONObject) = Server.call("GET", "users/" + user.getString("objectId"))

    private fun click(settings: SettingsActivity, id: Int): Intent {
        settings.findViewById<View>(id).performClick()
        // Takes the intent the click started, consuming it; null when nothing was started.
        return shadowOf(settings).nextStartedActivity
    }

    @Test
    fun spinnersShowTheStoredSettingsAndSaveAChange() {
        val (user, settings) = open(mapOf("pushSetting" to "onlywinks", "hideLocation" to true))
        val push = settings.findViewById<Spinner>(R.id.notification)
        val hide = settings.findViewById<Spinner>(R.id.hideLocation)
        // Waited for rather than asserted, since the selection arrives after the screen opens;
        // onlywinks is expected at position 2 and a hidden location at 0.
        waitFor { push.selectedItemPosition == 2 }
        assertEquals(0, hide.selectedItemPosition)
        // A condition that never holds times out after about a second and the error is swallowed.
        // This just lets time pass, so a Done shown for the initial selection would be caught
        // next.
        runCatching { waitFor(1) { false } }
        assertFalse(shows(settings.window.decorView, "Done"))
        // Position 3 should store onlymessages and position 1 of hideLocation false, as the last
        // wait checks.
        push.setSelection(3)
        hide.setSelection(1)
        waitFor { shows(settings.window.decorView, "Done") }
        waitFor { stored(user).let { it.getString("pushSetting") == "onlymessages" && !it.getBoolean("hideLocation") } }
    }

    @Test
    fun aChangeTheServerRefusesShowsItsMessage() {
        val (user, settings) = open()
        val push = settings.findViewById<Spinner>(R.id.notification)
        // A selection made before the listener exists would go unnoticed, so the test waits for
        // it.
        waitFor { push.onItemSelectedListener != null }
        // the session ends on the server, as after a log-out on another device
        val where = java.net.URLEncoder.encode(JSONObject(mapOf("sessionToken" to user.getString("sessionToken"))).toString(), "UTF-8")
        // The session is found by its token with the master key, and the first result is deleted.
        val session = Server.call("GET", "sessions?where=$where").getJSONArray("results").getJSONObject(0)
        Server.call("DELETE", "sessions/" + session.getString("objectId"))
        push.setSelection(1)
        waitFor { shows(settings.window.decorView, "Invalid session token") }
        // The refused change leaves the value the server holds for a user created without a
        // pushSetting.
        assertEquals("alwayson", stored(user).getString("pushSetting"))
    }

    @Test
    fun legalLinksOpenTheBrowserAndSupportOpensAMailChooser() {
        val (_, settings) = open()
        // Each row must open a view intent with exactly its paired address.
        for ((id, url) in listOf(R.id.privacy_policy to "https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID",
                R.id.profile_guidelines to "http://app.example/profile-guideline/", R.id.terms to "http://app.example/terms/")) {
            val browser = click(settings, id)
            assertEquals(Intent.ACTION_VIEW, browser.action)
            assertEquals(url, browser.dataString)
        }
        val chooser = click(settings, R.id.email_support)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the mail intent as EXTRA_INTENT, so the address and subject are
        // checked on the inner intent.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals("info@app.example", mail.data!!.schemeSpecificPart)
        assertEquals("Support Request", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun logoutDropsTheInstallationsUserEndsTheSessionAndOpensLanding() {
        val (user, settings) = open()
        // as MainActivity leaves the installation after sign-in
        val installation = ParseInstallation.getCurrentInstallation().apply { put("user", ParseUser.getCurrentUser()) }
        val saved = installation.saveInBackground()
        // Waiting here puts the user pointer on the server before logout runs.
        waitFor { saved.isCompleted }
        val where = java.net.URLEncoder.encode(JSONObject(mapOf("installationId" to installation.installationId)).toString(), "UTF-8")
        // The installation with this device's id, read with the master key.
        fun serverInstallation() = Server.call("GET", "installations?where=$where").getJSONArray("results").getJSONObject(0)
        assertTrue(serverInstallation().has("user"))

        val landing = click(settings, R.id.logoutButton)
        assertEquals(LandingActivity::class.java.name, landing.component!!.className)
        assertTrue(settings.isFinishing)
        assertNull(ParseUser.getCurrentUser())
        // Polled because the installation's user is removed after the screen has already moved on.
        waitFor { !serverInstallation().has("user") }
        // Parse error 209 is an invalid session token, so the old session must have ended.
        waitFor { Server.call("GET", "users/me", session = user.getString("sessionToken")).optInt("code") == 209 }
    }

    @Test
    fun resetBlocksShowsDoneAndBlockedUsersShowAgain() {
        val (user, settings) = open()
        val other = Server.newUser()
        val session = user.getString("sessionToken")
        Server.call("POST", "functions/like", JSONObject(mapOf("userId" to other.getString("objectId"))), session)
        Server.call("POST", "functions/block", JSONObject(mapOf("userId" to other.getString("objectId"))), session)
        fun favourites() = Server.call("POST", "functions/getLiked2", JSONObject(), session).getJSONArray("result").toString()
        // Liking then blocking must keep other out of favourites before the reset.
        assertFalse(favourites().contains(other.getString("objectId")))

        settings.findViewById<View>(R.id.resetBlocksButton).performClick()
        waitFor { shows(settings.window.decorView, "Done") }
        // After the reset, the block no longer hides the earlier like.
        assertTrue(favourites().contains(other.getString("objectId")))
    }

    @Test
    fun rowsOpenEditProfileAndTheTwoProfileViewLists() {
        val (_, settings) = open()
        assertEquals(EditProfileActivity::class.java.name, click(settings, R.id.edit_profile).component!!.className)
        for ((id, fav) in listOf(R.id.profile_views to false, R.id.faved_me to true)) {
            val views = click(settings, id)
            assertEquals(ProfileViewsActivity::class.java.name, views.component!!.className)
            // The default passed is the opposite of the expected value, so a missing extra fails
            // the check.
            assertEquals(fav, views.getBooleanExtra("isFav", !fav))
            val screen = Robolectric.buildActivity(ProfileViewsActivity::class.java, views).setup().get()
            // The right header button is checked exactly when isFav is false.
            assertEquals(!fav, screen.findViewById<RadioButton>(R.id.buttonHeaderRight).isChecked)
        }
    }
}
