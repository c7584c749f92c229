/*
 * Exercises the one-to-one conversation screen, ThreadActivity, under Robolectric against the
 * backend reached through Server. Each test creates users and messages with REST and
 * cloud-function calls, signs one user in, and opens the thread with the other user's id and name.
 * It then drives views and checks two things: the rows the RecyclerView lays out, and the Message
 * records the server stores. Results from the cropper, gallery, place picker and camera are
 * produced by building those activities and passing their result intents back to the thread under
 * the original request intent. Asynchronous work is awaited by polling visible state with waitFor.
 */
package com.belrotia.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import com.belrotia.android.presentation.ConversationPresenter
import com.belrotia.android.util.camera.CameraActivity
import com.belrotia.android.view.activity.RegistrationActivity
import com.belrotia.android.view.activity.ThreadActivity
import com.parse.ParseUser
import com.belrotia.android.view.activity.VideoActivity
import com.belrotia.android.view.activity.VideoMessageActivity
import com.belrotia.android.view.adapter.MessagingAdapter
import com.google.android.gms.location.places.ui.PlacePickerActivity
import com.parse.ParseInstallation
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import smartdevelop.ir.eram.showcaseviewlib.GuideView
import java.awt.image.BufferedImage
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.Duration
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO

class ConversationTest : AppTest() {
    /**
     * A getter, so every use reads the current application instead of one captured when the test
     * object is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Calls a named cloud function as the given user, whose sessionToken authenticates the POST;
     * params are sent as the JSON body.
     */
    private fun fn(name: String, params: Map<String, Any>, user: JSONObject) =
        Server.call("POST", "functions/$name", JSONObject(params), user.getString("sessionToken"))

    /**
     * Sends a text message through the same cloud function the app uses, so the server sets
     * sender, receiver and createdAt.
     */
    private fun text(from: JSONObject, to: JSONObject, text: String) = fn("message", mapOf("userId" to to.getString("objectId"), "text" to text), from)

    /**
     * Builds a Parse-style pointer to a _User row, which where clauses need to match a pointer
     * column such as from or caller.
     */
    private fun pointer(user: JSONObject) = JSONObject(mapOf("__type" to "Pointer", "className" to "_User", "objectId" to user.getString("objectId")))

    /** The messages the user sent, oldest first, as the server holds them. */
    private fun sent(from: JSONObject): List<JSONObject> {
        // The where clause is JSON and must be URL-encoded because it travels in the query string.
        val where = URLEncoder.encode(JSONObject(mapOf("from" to pointer(from))).toString(), "UTF-8")
        val list = Server.call("GET", "classes/Message?order=createdAt&where=$where").getJSONArray("results")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }

    /** A user who has had the chat coachmarks, and another user to talk to. */
    private fun pair(): Pair<JSONObject, JSONObject> {
        // The flag is set up front so the coachmark tour does not cover the screen in tests that
        // are not about it.
        val me = Server.newUser(mapOf("hasSeenChatCoachmarks" to true))
        return Pair(me, Server.newUser())
    }

    /** The conversation with the other user, opened as the chat list's row opens it. */
    private fun open(other: JSONObject): ThreadActivity {
        val intent = Intent(app, ThreadActivity::class.java)
            .putExtra(ThreadActivity.EXTRA_USER_ID, other.getString("objectId"))
            .putExtra(ThreadActivity.EXTRA_USER_NAME, other.getString("username"))
        // setup() drives the activity through create, start and resume, so its first message load
        // has been started by the time this returns.
        return Robolectric.buildActivity(ThreadActivity::class.java, intent).setup().get()
    }

    /**
     * Returns only the rows currently attached to the list, not every adapter item, so off-screen
     * messages are absent.
     */
    private fun rows(thread: Activity): List<View> {
        val list = thread.findViewById<RecyclerView>(R.id.messageList)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Flattens a view tree depth-first with the root first, so filters over it reach views of any
     * depth, including ones added to the decor view.
     */
    private fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Collects the text of every visible snackbar in the window; an empty list means none is
     * showing.
     */
    private fun snackbar(activity: Activity) = views(activity.window.decorView).filter { it.id == android.support.design.R.id.snackbar_text }.map { (it as TextView).text.toString() }

    private fun jpeg(): File {
        // nanoTime keeps the file names apart when one test picks several images.
        val file = File(app.cacheDir, "picked${System.nanoTime()}.jpg")
        // Writes a real 60 by 90 black JPEG so code that decodes or uploads the picked image has
        // valid bytes to read.
        ImageIO.write(BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return file
    }

    @Test
    fun openingShowsBothSidesWithDayHeaderAndNames() {
        val (me, other) = pair()
        text(other, me, "hi there")
        text(me, other, "hello")
        Server.logIn(me)
        val thread = open(other)
        // Rows appear only after the asynchronous load, so the test waits until both are laid out.
        waitFor { rows(thread).size == 2 }
        val (first, second) = rows(thread)
        // The title joins the other user's name and then one's own, separated by a comma and a
        // space.
        assertEquals(other.getString("username") + ", " + me.getString("username"), thread.findViewById<TextView>(R.id.screenTitle).text.toString())
        assertEquals("hi there", first.text(R.id.messageText))
        assertEquals("hello", second.text(R.id.messageText))
        // The expected header is the first message's server createdAt formatted as abbreviated
        // weekday, abbreviated month and day number in English, so it does not depend on the
        // device locale.
        val day = SimpleDateFormat("EEE, MMM d", Locale.ENGLISH).format(Date.from(Instant.parse(sent(other)[0].getString("createdAt"))))
        assertEquals(day, first.text(R.id.tvDateDay))
        // Only the first row of a day carries the header; the second, from the same day, hides it.
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.tvDateDay).visibility)
        assertEquals(View.GONE, second.findViewById<View>(R.id.tvDateDay).visibility)
        // the other's row has no delete check box, one's own has
        assertNull(first.findViewById(R.id.checkDelete))
        assertNotNull(second.findViewById(R.id.checkDelete))
    }

    @Test
    fun sendTextByButtonAndKeyboard() {
        val (me, other) = pair()
        Server.logIn(me)
        val thread = open(other)
        val field = thread.findViewById<EditText>(R.id.messageReplyText)
        field.setText("by button")
        thread.findViewById<View>(R.id.messageSend).performClick()
        // The field is cleared right on the click, before the server confirms the message.
        assertEquals("", field.text.toString())
        waitFor { rows(thread).size == 1 }
        field.setText("by keyboard")
        // IME_ACTION_DONE from the keyboard must take the same send path as the button.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { rows(thread).size == 2 }
        assertEquals("by keyboard", rows(thread)[1].text(R.id.messageText))
        assertEquals(listOf("by button", "by keyboard"), sent(me).map { it.getString("text") })
        // The stored message points at the other user through its to pointer.
        assertEquals(other.getString("objectId"), sent(me)[0].getJSONObject("to").getString("objectId"))
    }

    @Test
    fun emptyTextSendsNothingAndBlockedThreadCloses() {
        val (me, other) = pair()
        // The other user blocks me, so both loading and sending meet the block.
        fn("block", mapOf("userId" to me.getString("objectId")), other)
        Server.logIn(me)
        val thread = open(other)
        // the load already meets the block
        waitFor { snackbar(thread).isNotEmpty() }
        // The reply field is still empty here, so this click must not send anything.
        thread.findViewById<View>(R.id.messageSend).performClick()
        // a sent message would meet the block and close the screen
        runCatching { waitFor(2) { thread.isFinishing } }
        assertFalse(thread.isFinishing)
        // the load's message goes first, as one queued behind it may be collected before it shows
        waitFor { snackbar(thread).isEmpty() }
        thread.findViewById<EditText>(R.id.messageReplyText).setText("hello?")
        thread.findViewById<View>(R.id.messageSend).performClick()
        waitFor { thread.isFinishing }
        // The block message shows as a snackbar while the screen finishes.
        assertTrue(thread.getString(R.string.message_block) in snackbar(thread))
        // Neither click stored a message.
        assertTrue(sent(me).isEmpty())
    }

    @Test
    fun photoFromCropperIsSentAndOpensFullScreen() {
        val (me, other) = pair()
        Server.logIn(me)
        val thread = open(other)
        thread.findViewById<View>(R.id.sendPhoto).performClick()
        // The photo button starts the cropper for a result, and its intent is reused later as the
        // request the thread answers.
        val toCrop = shadowOf(thread).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, toCrop).setup().get()
        // The cropper itself starts an image picker, and answers it with a real JPEG file.
        shadowOf(crop).receiveResult(shadowOf(crop).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg())))
        // The cropper's result code and intent are handed to the thread as the answer to its
        // original request.
        shadowOf(thread).receiveResult(toCrop, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        waitFor { rows(thread).size == 1 }
        // The uploaded file's stored name ends in image.jpg, whatever the picked file was called.
        assertTrue(sent(me).single().getJSONObject("photo").getString("name").endsWith("image.jpg"))
        val row = rows(thread)[0]
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.containerPhoto).visibility)
        // Tapping the photo opens a full-screen dialog rather than a new activity.
        row.findViewById<View>(R.id.imgPhoto).performClick()
        val big = ShadowDialog.getLatestDialog()
        assertTrue(big.isShowing)
        assertNotNull(big.findViewById(R.id.imgBigPhoto))
        big.findViewById<View>(R.id.ivBack).performClick()
        // A null parent on the decor view shows that the back button removed the dialog from the
        // window.
        assertNull(big.window!!.decorView.parent)
    }

    @Test
    fun photoFromGalleryIsSent() {
        val (me, other) = pair()
        Server.logIn(me)
        val thread = open(other)
        thread.findViewById<View>(R.id.fileSend).performClick()
        // The file button opens a chooser dialog, and its gallery button starts the system content
        // picker.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_gallery).performClick()
        val pick = shadowOf(thread).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        shadowOf(thread).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg())))
        waitFor { rows(thread).size == 1 }
        // A gallery pick is stored in the same photo field as a cropped one.
        assertTrue(sent(me).single().has("photo"))
        assertEquals(View.VISIBLE, rows(thread)[0].findViewById<View>(R.id.containerPhoto).visibility)
    }

    @Test
    fun locationFromPickerIsShownAndOpensMap() {
        val (me, other) = pair()
        Server.logIn(me)
        val thread = open(other)
        thread.findViewById<View>(R.id.sendLocation).performClick()
        val toPicker = shadowOf(thread).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(PlacePickerActivity::class.java, toPicker).setup().get()
        // The picker's form has two text fields, latitude and then longitude, and one button that
        // returns the chosen point.
        val form = views(picker.window.decorView)
        (form.filterIsInstance<EditText>()[0]).setText("48.85")
        (form.filterIsInstance<EditText>()[1]).setText("2.35")
        form.filterIsInstance<Button>().single().performClick()
        shadowOf(thread).receiveResult(toPicker, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor { rows(thread).size == 1 }
        // The point is stored with latitude and longitude fields, compared within 1e-9.
        val point = sent(me).single().getJSONObject("location")
        assertEquals(48.85, point.getDouble("latitude"), 1e-9)
        assertEquals(2.35, point.getDouble("longitude"), 1e-9)
        val pin = rows(thread)[0].findViewById<View>(R.id.imgLocation)
        assertEquals(View.VISIBLE, pin.visibility)
        pin.performClick()
        // The pin opens a geo URI whose query repeats the coordinates and ends with an empty label
        // in parentheses.
        assertEquals("geo:48.85,2.35?q=48.85,2.35()", shadowOf(thread).nextStartedActivity.dataString)
        // with no map app on the device
        shadowOf(app).checkActivities(true)
        pin.performClick()
        assertEquals(thread.getString(R.string.toast_location_cant_open), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun premiumUserRecordsVideoThatPlays() {
        val (me, other) = pair()
        // Marks the user premium on the server before sign-in, so the signed-in user has video
        // sending enabled.
        Server.call("PUT", "users/" + me.getString("objectId"), JSONObject(mapOf("premium" to true)))
        Server.logIn(me)
        val thread = open(other)
        thread.findViewById<View>(R.id.sendVideo).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_send_video).performClick()
        val toCamera = shadowOf(thread).nextStartedActivityForResult.intent
        // Video recording goes through the app's own CameraActivity rather than a system intent.
        assertEquals(CameraActivity::class.java.name, toCamera.component!!.className)
        // The permission is granted before the camera activity is built, so its setup does not
        // stop on a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, toCamera).setup().get()
        // 4096 bytes counting 0 to 255 over and over, enough to stand as a non-empty recorded
        // file.
        val recorded = File(app.cacheDir, "recorded.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        // The camera answers its own recorder request with the file and then sets a result intent
        // carrying a path extra.
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(recorded)))
        val path = shadowOf(camera).resultIntent.getStringExtra("path")!!
        // the recording's first frame, as the platform's retriever would read it
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        // The frame sits at 500000 microseconds, halfway through the 1000 ms recording.
        ShadowMediaMetadataRetriever.addFrame(path, 500000, android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888))
        // The camera's result is handed to the thread under the request it started with.
        shadowOf(thread).receiveResult(toCamera, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        waitFor { rows(thread).size == 1 }
        val message = sent(me).single()
        // A video message also stores a photo, which the row shows and taps open.
        assertTrue(message.has("photo"))
        rows(thread)[0].findViewById<View>(R.id.imgPhoto).performClick()
        // Tapping a video row starts VideoMessageActivity instead of opening the photo dialog.
        val play = shadowOf(thread).nextStartedActivity
        assertEquals(VideoMessageActivity::class.java.name, play.component!!.className)
        // The player gets the stored video's URL as its url extra.
        assertEquals(message.getJSONObject("video").getString("url"), play.getStringExtra("url"))
        val player = Robolectric.buildActivity(VideoMessageActivity::class.java, play).setup().get()
        // The player passes that same URL to its VideoView.
        assertEquals(play.getStringExtra("url"), shadowOf(player.findViewById<VideoView>(R.id.videoView)).videoURIString)
        // a recording whose first frame can't be read
        val blank = File(app.cacheDir, "blank.mp4").apply { writeBytes(ByteArray(4096)) }
        shadowOf(thread).callOnActivityResult(RegistrationActivity.RESULT_SELECT_VIDEO, Activity.RESULT_OK, Intent().putExtra("path", blank.path))
        settle()
    }

    @Test
    fun aChatOpenedWithNobodySignedInCloses() {
        // Both the app's cached user and the Parse session are cleared, so no user is signed in at
        // all.
        BelrotiaApplication.currentUser = null
        ParseUser.logOut()
        val thread = Robolectric.buildActivity(ThreadActivity::class.java,
            Intent(app, ThreadActivity::class.java).putExtra(ThreadActivity.EXTRA_USER_ID, Server.newUser().getString("objectId"))).setup().get()
        // The screen finishes already during setup when nobody is signed in.
        assertTrue(thread.isFinishing)
    }

    /**
     * Clicking rather than setting the check state runs the box's click listener, which records
     * the selection.
     */
    private fun check(row: View) = row.findViewById<CheckBox>(R.id.checkDelete).performClick()

    @Test
    fun deleteModeDeletesCheckedOwnMessagesInOneCall() {
        val (me, other) = pair()
        text(me, other, "a")
        text(other, me, "b")
        text(me, other, "c")
        Server.logIn(me)
        val thread = open(other)
        waitFor { rows(thread).size == 3 }
        val real = thread.presenter
        val calls = ArrayList<List<String>>()
        // Class delegation forwards every other presenter method to the real one and only records
        // deleteMessages calls. Each id list is copied, so later changes to the caller's list do
        // not alter the record.
        thread.presenter = object : ConversationPresenter by real {
            override fun deleteMessages(messageIds: ArrayList<String>) {
                calls.add(ArrayList(messageIds))
                real.deleteMessages(messageIds)
            }
        }
        // A long press on a message enters delete mode, which shows the check boxes on one's own
        // rows and the delete button.
        rows(thread)[0].findViewById<View>(R.id.messageText).performLongClick()
        waitFor { rows(thread)[0].findViewById<View>(R.id.checkDelete).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, thread.findViewById<View>(R.id.btnDelete).visibility)
        // Rows 0 and 2 are one's own a and c; the other's b has no check box.
        check(rows(thread)[0])
        check(rows(thread)[2])
        thread.findViewById<View>(R.id.btnDelete).performClick()
        // Only the other user's b remains after the delete.
        waitFor { rows(thread).size == 1 }
        assertEquals("b", rows(thread)[0].text(R.id.messageText))
        val ids = sent(me).map { it.getString("objectId") }
        // Both ids reach the presenter in a single call; sent(me) still finds them because they
        // are hidden, not removed.
        assertEquals(listOf(ids), calls)
        // Each own message is hidden only for its sender, whose id alone fills hiddenFor.
        assertTrue(sent(me).all { it.getJSONArray("hiddenFor").toString() == JSONArray(listOf(me.getString("objectId"))).toString() })
        // The delete button hides again once the delete has run.
        assertEquals(View.GONE, thread.findViewById<View>(R.id.btnDelete).visibility)
    }

    @Test
    fun aCheckedMessageStaysTheOnlyCheckedOneWhileTheListScrolls() {
        val (me, other) = pair()
        // 30 messages are more than fit on screen, so scrolling recycles row views.
        repeat(30) { text(me, other, "m$it") }
        Server.logIn(me)
        val thread = open(other)
        val list = thread.findViewById<RecyclerView>(R.id.messageList)
        val adapter = list.adapter as MessagingAdapter
        // Waits until the adapter holds all 30 messages and some rows have been laid out.
        waitFor { adapter.itemCount == 30 && rows(thread).isNotEmpty() }
        rows(thread)[0].findViewById<View>(R.id.messageText).performLongClick()
        waitFor { rows(thread)[0].findViewById<View>(R.id.checkDelete).visibility == View.VISIBLE }
        // Records the adapter position of the checked row, not the view, because that view may be
        // reused for another message.
        val first = list.getChildAdapterPosition(rows(thread)[0])
        check(rows(thread)[0])
        // up to the start and back down, a row at a time, as a finger scrolls it
        for (dy in listOf(-60, 60)) repeat(40) { list.scrollBy(0, dy) }
        // Exactly one message in the adapter's data is marked isSelected, and it is the one first
        // checked, so selection lives in the data and not in recycled views.
        assertEquals(listOf(first), adapter.messages!!.mapIndexedNotNull { i, m -> i.takeIf { (m as Map<*, *>)["isSelected"] == true } })
    }

    @Test
    fun longPressOnAvatarOnlyEntersDeleteModeAndBackOrSecondLongPressLeaves() {
        val (me, other) = pair()
        text(other, me, "theirs")
        text(me, other, "mine")
        Server.logIn(me)
        val thread = open(other)
        waitFor { rows(thread).size == 2 }
        val delete = thread.findViewById<View>(R.id.btnDelete)
        // A lambda, because the row views can be rebound between checks.
        val mine = { rows(thread)[1].findViewById<View>(R.id.checkDelete) }
        // a held finger on the other's picture, as the touch screen gives it
        val pic = rows(thread)[0].findViewById<View>(R.id.messageUserPic)
        pic.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Ten steps of a quarter of the long-press timeout pass 2.5 timeouts with the finger down;
        // with a 500 ms timeout that is ten 125 ms steps, or 1250 ms.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() / 4L)) }
        pic.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        waitFor { mine().visibility == View.VISIBLE }
        // A long press on the picture does not open anything; it only enters delete mode.
        assertNull(shadowOf(thread).nextStartedActivity)
        // Back first leaves delete mode and must not close the screen.
        thread.onBackPressed()
        waitFor { mine().visibility == View.GONE }
        assertEquals(View.GONE, delete.visibility)
        assertFalse(thread.isFinishing)
        // The first long press enters delete mode and the second leaves it again.
        rows(thread)[1].findViewById<View>(R.id.messageText).performLongClick()
        rows(thread)[1].findViewById<View>(R.id.messageText).performLongClick()
        waitFor { mine().visibility == View.GONE }
        assertEquals(View.GONE, delete.visibility)
    }

    @Test
    fun openingMarksSeenClearsBadgesAndRunsTourOnce() {
        val me = Server.newUser()
        val other = Server.newUser()
        text(other, me, "unseen")
        Server.logIn(me)
        // The installation is given a badge of 3 and saved; it has an objectId only once the save
        // has finished.
        val installation = ParseInstallation.getCurrentInstallation().apply { put("badge", 3) }
        installation.saveInBackground()
        waitFor { installation.objectId != null }
        BelrotiaApplication.badgeCount = 3
        val thread = open(other)
        // Opening the thread marks the other user's message seen and sets the installation's
        // server badge to 0.
        waitFor { sent(other).single().getBoolean("seen") && Server.call("GET", "installations/" + installation.objectId).getInt("badge") == 0 }
        // The app's in-memory badge count is reset to 0 as well.
        assertEquals(0, BelrotiaApplication.badgeCount)
        // The tour has three steps; each shows one GuideView and a click on it moves to the next
        // step.
        for (step in 1..3) {
            val guide = views(thread.window.decorView).filterIsInstance<GuideView>().single()
            guide.performClick()
        }
        assertTrue(views(thread.window.decorView).none { it is GuideView })
        // Ending the tour sets the flag on the local user first, and then on the server.
        waitFor { BelrotiaApplication.currentUser.getBoolean("hasSeenChatCoachmarks") }
        assertTrue(Server.call("GET", "users/" + me.getString("objectId")).getBoolean("hasSeenChatCoachmarks"))
        // Opening the thread again shows no tour, because the flag is now set.
        val again = open(other)
        assertTrue(views(again.window.decorView).none { it is GuideView })
    }

    @Test
    fun videoCallOpensVideoActivityWithRoomAndToken() {
        val (me, other) = pair()
        Server.logIn(me)
        val thread = open(other)
        val call = thread.findViewById<View>(R.id.callVideo)
        call.performClick()
        // The button is disabled while the call is being set up, so a second tap cannot start
        // another.
        assertFalse(call.isEnabled)
        waitFor { shadowOf(thread).peekNextStartedActivity() != null }
        val started = shadowOf(thread).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
        // The room is looked up by its caller pointer to compare it with what the activity
        // received.
        val where = URLEncoder.encode(JSONObject(mapOf("caller" to pointer(me))).toString(), "UTF-8")
        val room = Server.call("GET", "classes/VideoRoom?where=$where").getJSONArray("results").getJSONObject(0)
        assertEquals(room.getString("name"), started.getStringExtra(VideoActivity.EXTRA_ROOM))
        // the caller's own token for that room
        val token = JSONObject(String(Base64.getUrlDecoder().decode(started.getStringExtra(VideoActivity.EXTRA_TOKEN)!!.substringBefore("."))))
        assertEquals(listOf(me.getString("objectId"), room.getString("name")), listOf(token.getString("identity"), token.getString("room")))
        // The button is enabled again once the call activity has started.
        assertTrue(call.isEnabled)
    }

    @Test
    fun failedCallLeavesCallButtonUsable() {
        val (me, other) = pair()
        // The other user blocks me, so setting up the call fails.
        fn("block", mapOf("userId" to me.getString("objectId")), other)
        Server.logIn(me)
        val thread = open(other)
        val call = thread.findViewById<View>(R.id.callVideo)
        // The load's block snackbar is awaited first, so the load has finished before the call is
        // tried.
        waitFor { snackbar(thread).isNotEmpty() }
        call.performClick()
        // After the failed call the button is enabled again, and no activity was started.
        waitFor { call.isEnabled }
        assertNull(shadowOf(thread).nextStartedActivity)
    }
}
