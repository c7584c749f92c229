/*
 * Exercises the profile screens, the profile-views list and the actions one user takes on
 * another's profile, under Robolectric against the test Parse server. Tests create users and rows
 * through the server, log one user in, open a profile as a list row does, wait for its name and
 * then act on it. Each action is checked twice: by what the screen shows (messages, icon alpha,
 * dialogs, started intents) and by rows or cloud-function results read back from the server. The
 * pair helper places two users close together at a random spot, so nearby lists and distances stay
 * apart from other tests.
 */
package com.belrotia.android

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.belrotia.android.view.activity.NewProfileActivity
import com.belrotia.android.view.activity.ProfileActivity
import com.belrotia.android.view.activity.ProfileViewsActivity
import com.belrotia.android.view.activity.VideoActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO

class ProfileTest : AppTest() {
    /** A photo on the server, as a user's photos hold it. */
    private fun photo(): JSONObject {
        // Encodes a blank 40×60 RGB image as JPEG in memory, giving real image bytes to upload.
        val bytes = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // Uploads through the Parse REST files endpoint with the app id and master key headers;
        // the server replies with the stored file's name and url.
        val c = URL("http://127.0.0.1:1337/parse/files/p.jpg").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("X-Parse-Application-Id", "belrotia")
        c.setRequestProperty("X-Parse-Master-Key", "belrotia-master")
        c.setRequestProperty("Content-Type", "image/jpeg")
        c.doOutput = true
        c.outputStream.use { it.write(bytes) }
        // Tagging the reply with __type File makes it a Parse file value that can be stored in a
        // user's photos array.
        return JSONObject(c.inputStream.bufferedReader().readText()).put("__type", "File")
    }

    /** The profile screen as a list row opens it (NewProfileActivity.startActivity), for a user without a thumbnail. */
    private fun open(user: JSONObject): NewProfileActivity {
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A fresh View and an empty string fill the remaining parameters. The blank activity only
        // records the started intent, which is then used to build the profile.
        NewProfileActivity.startActivity(list, user.getString("objectId"), View(list), "")
        return Robolectric.buildActivity(NewProfileActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    /**
     * The same visibility-aware search as in the ads test: every view on the path from the given
     * view to the matching TextView must be visible.
     */
    private fun shows(view: View, text: String): Boolean = view.visibility == View.VISIBLE &&
        ((view is TextView && view.text.toString() == text) || (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) }))

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * A Parse pointer to a _User row, the form the Like, View, Report and Block rows use for their
     * from and to fields.
     */
    private fun pointer(user: JSONObject) = JSONObject(mapOf("__type" to "Pointer", "className" to "_User", "objectId" to user.getString("objectId")))

    /**
     * Queries a class for rows whose from and to point at the two users. The where clause is
     * URL-encoded JSON, as the Parse REST query form takes it, and the results array is returned.
     */
    private fun rows(cls: String, from: JSONObject, to: JSONObject) =
        Server.call("GET", "classes/$cls?where=" + java.net.URLEncoder.encode(JSONObject(mapOf("from" to pointer(from), "to" to pointer(to))).toString(), "UTF-8")).getJSONArray("results")

    @Test
    fun viewingAProfileShowsItsFieldsRecordsTheViewAndOpensTheGallery() {
        val me = Server.newUser(mapOf("hasSeenProfileCoachmarks" to true, "location" to Server.geoPoint(52.0, 13.0)))
        // The viewer is at 52,13 and this user 0.1° of longitude east, about 6.9 km apart at that
        // latitude, which the screen is expected to show as 6 km. lastSeenAt is 7300 s (2 h 1 min
        // 40 s) ago and is expected as 2h.
        val other = Server.newUser(mapOf("intro" to "Hello there", "aboutMe" to "Likes hiking", "height" to 180, "tribe" to "Geek",
            "lastSeenAt" to JSONObject(mapOf("__type" to "Date", "iso" to java.time.Instant.now().minusSeconds(7300).toString())),
            "location" to Server.geoPoint(52.0, 13.1), "photos" to JSONArray(listOf(photo(), photo()))))
        Server.logIn(me)
        val profile = open(other)
        waitFor { text(profile, R.id.name) == other.getString("username") }
        assertEquals("Hello there", text(profile, R.id.intro))
        assertEquals("Likes hiking", text(profile, R.id.about))
        assertEquals("30", text(profile, R.id.age))
        assertEquals("180", text(profile, R.id.height))
        assertEquals("Geek", text(profile, R.id.tribe))
        assertEquals("6 km away", text(profile, R.id.tv_distance))
        assertEquals("Last seen 2h ago", text(profile, R.id.tv_online))
        // The more button appears only on another user's profile; it opens the block and report
        // menu used in later tests.
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.imgMore).visibility)
        // Opening the profile records exactly one View row from the viewer to the viewed user.
        assertEquals(1, rows("View", me, other).length())
        profile.findViewById<View>(R.id.profileMainPic).performClick()
        // Tapping the main picture opens a dialog with the large photo.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.imgBigPhoto).isShown)
        profile.findViewById<View>(R.id.lPhotos).performClick()
        // Tapping the photo strip opens a pager with one page per uploaded photo, two here.
        assertEquals(2, ShadowDialog.getLatestDialog().findViewById<ViewPager>(R.id.pager).adapter!!.count)

        // On one's own profile the other-user section is hidden, the action button shows and the
        // title is the one for oneself.
        val own = open(me)
        waitFor { text(own, R.id.name) == me.getString("username") }
        assertEquals(View.GONE, own.findViewById<View>(R.id.l_another_user).visibility)
        assertEquals(View.VISIBLE, own.findViewById<View>(R.id.screenAction).visibility)
        assertEquals(own.getString(R.string.title_me), text(own, R.id.screenTitle))
    }

    /** Two users near each other somewhere no other test puts users; the first is signed in on a loaded profile of the second. */
    private fun pair(mine: Map<String, Any> = emptyMap()): Triple<JSONObject, JSONObject, NewProfileActivity> {
        // Latitude stays within ±60 and longitude within ±170, so adding 0.001° of latitude for
        // the second user never crosses a pole or the date line. That 0.001° is about 111 m.
        val lat = -60 + Math.random() * 120
        val lng = -170 + Math.random() * 340
        val me = Server.newUser(mapOf("hasSeenProfileCoachmarks" to true, "location" to Server.geoPoint(lat, lng)) + mine)
        val other = Server.newUser(mapOf("location" to Server.geoPoint(lat + 0.001, lng)))
        Server.logIn(me)
        val profile = open(other)
        waitFor { text(profile, R.id.name) == other.getString("username") }
        settle()
        return Triple(me, other, profile)
    }

    /**
     * Calls a Parse cloud function as the given user, with that user's session token.
     */
    private fun fn(name: String, user: JSONObject, params: Map<String, Any> = emptyMap()) =
        Server.call("POST", "functions/$name", JSONObject(params), user.getString("sessionToken"))

    /**
     * Looks for the string resource's text anywhere visible on the screen, such as in a Snackbar.
     */
    private fun showsMessage(a: Activity, id: Int) = shows(a.window.decorView, a.getString(id))

    @Test
    fun aProfileThatCannotBeLoadedSaysSoAndStopsLoading() {
        Server.logIn(Server.newUser(mapOf("hasSeenProfileCoachmarks" to true)))
        // A deactivated user is one the profile can't load; the screen must show the error and
        // hide its spinner.
        val profile = open(Server.newUser(mapOf("state" to "deactivated")))
        waitFor { shows(profile.window.decorView, "User not found") }
        assertEquals(View.GONE, profile.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun theOlderProfileScreenShowsTheFifthAdOnceAndAPhotolessPictureStaysPut() {
        Server.logIn(Server.newUser(mapOf("hasSeenProfileCoachmarks" to true)))
        // Starting at five counted visits, opening the older profile screen shows the ad and
        // resets the counter, which the wait below detects when it reaches 0.
        BelrotiaApplication.instance.adsClickItem = 5
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        ProfileActivity.startActivity(list, Server.newUser().getString("objectId"))
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        waitFor { BelrotiaApplication.instance.adsClickItem == 0 }
        // The user has no photos; the tap passes as long as it doesn't throw.
        profile.findViewById<View>(R.id.profilePic).performClick()
    }

    @Test
    fun heartLikesAndUnlikes() {
        val (me, other, profile) = pair()
        val heart = profile.findViewById<View>(R.id.heartIcon)
        // Alpha 0.5 marks a heart not yet liked and 1 a liked one; each tap flips both the icon
        // and the server's Like row.
        assertEquals(0.5f, heart.alpha)
        heart.performClick()
        waitFor { showsMessage(profile, R.string.result_like) }
        assertEquals(1f, heart.alpha)
        assertEquals(1, rows("Like", me, other).length())
        // a message queued behind a showing one is held only weakly by the Snackbar manager and may be collected
        waitFor { !showsMessage(profile, R.string.result_like) }
        heart.performClick()
        waitFor { showsMessage(profile, R.string.result_unlike) }
        assertEquals(0.5f, heart.alpha)
        assertEquals(0, rows("Like", me, other).length())
    }

    @Test
    fun aRefusedLikePutsTheHeartBack() {
        val (me, other, profile) = pair()
        // A Block row from the other user to the viewer makes the server refuse the like, so the
        // heart must return to 0.5 and no Like row is stored.
        Server.call("POST", "classes/Block", JSONObject(mapOf("from" to pointer(other), "to" to pointer(me))))
        val heart = profile.findViewById<View>(R.id.heartIcon)
        heart.performClick()
        waitFor { shows(profile.window.decorView, "This conversation is blocked") }
        assertEquals(0.5f, heart.alpha)
        assertEquals(0, rows("Like", me, other).length())
    }

    @Test
    fun winkReachesTheOtherUsersWinks() {
        val (me, other, profile) = pair()
        profile.findViewById<View>(R.id.winkIcon).performClick()
        waitFor { showsMessage(profile, R.string.result_wink) }
        assertEquals(1f, profile.findViewById<View>(R.id.winkIcon).alpha)
        // getWinks2 is read with the other user's session, and the viewer's wink is expected as
        // its first entry.
        val winks = fn("getWinks2", other).getJSONArray("result")
        assertEquals(me.getString("objectId"), winks.getJSONObject(0).getJSONObject("user").getString("objectId"))
    }

    private fun nearby(me: JSONObject): List<String> {
        // getNearby returns an object whose nearby array holds the users around the caller; only
        // their ids are kept.
        val list = fn("getNearby", me).getJSONObject("result").getJSONArray("nearby")
        return (0 until list.length()).map { list.getJSONObject(it).getString("objectId") }
    }

    @Test
    fun blockClosesTheProfileAndDropsTheUserFromMyLists() {
        val (me, other, profile) = pair()
        // The two users from pair are about 111 m apart, so the other user starts in the viewer's
        // nearby list.
        assertTrue(other.getString("objectId") in nearby(me))
        profile.findViewById<View>(R.id.imgMore).performClick()
        // The more menu is the latest dialog, and its block button acts on the shown user.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_block_user).performClick()
        waitFor { showsMessage(profile, R.string.result_blocked) }
        // A block closes the profile and removes the other user from the viewer's nearby results.
        assertTrue(profile.isFinishing)
        assertTrue(other.getString("objectId") !in nearby(me))
    }

    @Test
    fun reportWithAReasonClosesTheProfile() {
        val (me, other, profile) = pair()
        profile.findViewById<View>(R.id.imgMore).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_report_user).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The report dialog names the reported user in its title, and the typed reason must reach
        // the stored Report row.
        assertEquals("Report " + other.getString("username"), dialog.findViewById<TextView>(R.id.title).text.toString())
        dialog.findViewById<TextView>(R.id.reason).text = "Spam"
        dialog.findViewById<View>(R.id.report).performClick()
        waitFor { showsMessage(profile, R.string.result_reported) }
        assertTrue(profile.isFinishing)
        assertEquals("Spam", rows("Report", me, other).getJSONObject(0).getString("reason"))
    }

    @Test
    fun videoCallAsksAFreeUserToUpgrade() {
        val (_, _, profile) = pair()
        profile.findViewById<View>(R.id.videoIcon).performClick()
        // For a free user the video button shows the upgrade offer and starts no activity.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.upgradeButton) != null)
        assertEquals(null, shadowOf(profile).nextStartedActivity)
    }

    @Test
    fun videoCallOfAPremiumUserOpensTheRoom() {
        val (me, other, profile) = pair(mapOf("premium" to true))
        profile.findViewById<View>(R.id.videoIcon).performClick()
        var next: android.content.Intent? = null
        // The intent is kept from inside the wait, because Robolectric's nextStartedActivity hands
        // out each started intent only once.
        waitFor { shadowOf(profile).nextStartedActivity?.also { next = it } != null }
        assertEquals(VideoActivity::class.java.name, next!!.component!!.className)
        // The room name from the intent must match a VideoRoom row whose caller is the viewer and
        // whose callee is the viewed user; the token only has to be non-empty.
        val room = next!!.getStringExtra(VideoActivity.EXTRA_ROOM)!!
        assertTrue(next!!.getStringExtra(VideoActivity.EXTRA_TOKEN)!!.isNotEmpty())
        val saved = Server.call("GET", "classes/VideoRoom?where=" + java.net.URLEncoder.encode(JSONObject(mapOf("name" to room)).toString(), "UTF-8")).getJSONArray("results").getJSONObject(0)
        assertEquals(me.getString("objectId"), saved.getJSONObject("caller").getString("objectId"))
        assertEquals(other.getString("objectId"), saved.getJSONObject("callee").getString("objectId"))
    }

    @Test
    fun firstVisitShowsTheCoachMarksAndHidesAHiddenLocation() {
        val me = Server.newUser(mapOf("location" to Server.geoPoint(10.0, 10.0)))
        // The viewer has no coach-mark flag, so the first visit shows the coach marks. The other
        // user's hideLocation leaves the distance INVISIBLE instead of filled in.
        val other = Server.newUser(mapOf("location" to Server.geoPoint(10.0, 10.1), "hideLocation" to true))
        Server.logIn(me)
        val profile = open(other)
        waitFor { shows(profile.window.decorView, "Start video chat!\nNext!") }
        assertEquals(View.INVISIBLE, profile.findViewById<View>(R.id.tv_distance).visibility)
        // marked seen for the app too, so they don't come back
        waitFor { BelrotiaApplication.currentUser.getBoolean("hasSeenProfileCoachmarks") }
        // The flag must also be saved on the server, not only on the app's current user.
        assertTrue(Server.call("GET", "users/" + me.getString("objectId")).getBoolean("hasSeenProfileCoachmarks"))
    }

    private fun views(isFav: Boolean?): ProfileViewsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileViewsActivity::class.java)
        // With null the extra is left out, so the screen opens on its default tab.
        if (isFav != null) intent.putExtra("isFav", isFav)
        return Robolectric.buildActivity(ProfileViewsActivity::class.java, intent).setup().get()
    }

    private fun rowTexts(a: Activity): List<String> {
        val list = a.findViewById<RecyclerView>(R.id.users)
        // Reads the text of each row the RecyclerView has laid out as a child, not of every item
        // in its adapter.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.winkText).text.toString() }
    }

    @Test
    fun profileViewsOpenOnTheTabSettingsPicks() {
        val me = Server.newUser()
        val viewer = Server.newUser()
        val liker = Server.newUser()
        // Calling getProfile as the viewer records a view of me, and calling like as the liker
        // records a like of me; these fill the two tabs.
        fn("getProfile", viewer, mapOf("userId" to me.getString("objectId")))
        fn("like", liker, mapOf("userId" to me.getString("objectId")))
        Server.logIn(me)
        val viewed = views(false)
        // isFav false opens the viewed tab, with the right header button checked, listing one row
        // with the viewer's name.
        waitFor { rowTexts(viewed) == listOf(viewed.getString(R.string.user_viwed_at_you, viewer.getString("username"))) }
        assertTrue(viewed.findViewById<RadioButton>(R.id.buttonHeaderRight).isChecked)
        // Tapping a row opens that user's profile with their id in the extras.
        viewed.findViewById<RecyclerView>(R.id.users).getChildAt(0).performClick()
        val next = shadowOf(viewed).nextStartedActivity
        assertEquals(NewProfileActivity::class.java.name, next.component!!.className)
        assertEquals(viewer.getString("objectId"), next.getStringExtra(NewProfileActivity.EXTRA_USER_ID))
        val faved = views(true)
        // isFav true opens the favourites tab on the left button, listing the liker.
        waitFor { rowTexts(faved) == listOf(faved.getString(R.string.user_favorites_at_you, liker.getString("username"))) }
        assertTrue(faved.findViewById<RadioButton>(R.id.buttonHeaderLeft).isChecked)
    }

    @Test
    fun anEmptyTabSaysSoAndTheOtherTabLoadsOnTap() {
        val me = Server.newUser()
        val viewer = Server.newUser()
        fn("getProfile", viewer, mapOf("userId" to me.getString("objectId")))
        Server.logIn(me)
        val screen = views(null)
        // Without the extra the screen opens on the favourites tab; no one liked me, so it shows
        // the empty text.
        waitFor { shows(screen.window.decorView, screen.getString(R.string.no_fav_you)) }
        screen.findViewById<View>(R.id.buttonHeaderRight).performClick()
        waitFor { rowTexts(screen) == listOf(screen.getString(R.string.user_viwed_at_you, viewer.getString("username"))) }
        // Once the viewed tab has rows, the empty text is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.noMessagesmessageText).visibility)

        // with the session ended on the server, a reload says why it failed
        Server.call("POST", "logout", JSONObject(), me.getString("sessionToken"))
        // Switching back reloads from the server, and the screen is expected to show the server's
        // error message.
        screen.findViewById<View>(R.id.buttonHeaderLeft).performClick()
        waitFor { shows(screen.window.decorView, "Invalid session token") }
    }
}
