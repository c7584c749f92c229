/*
 * Drives the app's push handling end to end against the local Parse server. Each test makes the
 * server push to this device through a cloud function call, then reads the push record the server
 * stored. It hands that record's data to the receivers the manifest declares, and checks the
 * notification, started activity or local broadcast that follows. signIn runs before every test
 * and ties the installation to a fresh user, so records can be found by that user's id.
 * deliverPush must follow the call that causes the push, and waitFor then runs the main looper
 * until the app's work shows.
 */
package com.belrotia.android

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.widget.Button
import android.widget.TextView
import com.belrotia.android.view.CustomParseReceiver
import com.belrotia.android.view.activity.IncomingCallActivity
import com.belrotia.android.view.activity.ThreadActivity
import com.belrotia.android.view.activity.VideoActivity
import com.parse.ParseInstallation
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

class PushTest : AppTest() {
    /**
     * Read through a getter, so each use asks Robolectric for the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var me: JSONObject
    /**
     * Built with the test instance, so each test gets its own sender, made before signIn runs.
     */
    private val other = Server.newUser()
    /**
     * Actions caught by the receivers signIn registers, in arrival order; tests compare it as a
     * whole list, so an extra or repeated broadcast fails them.
     */
    private val broadcasts = mutableListOf<String>()

    /** The user is signed in on this device, whose installation is tied to the user as the main screen does it. */
    @Before
    fun signIn() {
        me = Server.newUser()
        Server.logIn(me)
        // Saving the user pointer on the installation matters because deliverPush later expects
        // the recorded push to name this installation's id.
        ParseInstallation.getCurrentInstallation().apply { put("user", ParseUser.getCurrentUser()); save() }
        // Only these two actions are listened for, so any other local broadcast leaves the list
        // unchanged.
        for (action in listOf(CustomParseReceiver.BROADCAST_DEFAULT_MESSAGES_UPDATE, CustomParseReceiver.BROADCAST_RESUBMIT_PHOTO))
            LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.action!! }
            }, IntentFilter(action))
    }

    /**
     * The push the server's push stand-in recorded for this device, delivered as Parse delivers it: its broadcast goes
     * to the receivers the manifest declares for it (Robolectric leaves the manifest's receivers to the test).
     */
    private fun deliverPush(number: Int = 1): JSONObject {
        // The where clause is JSON, URL-encoded so its quotes and braces survive in the query
        // string.
        val where = URLEncoder.encode(JSONObject(mapOf("userId" to me.getString("objectId"))).toString(), "UTF-8")
        var record: JSONObject? = null
        // Records come newest first. The poll holds only when exactly number records exist for
        // this user, so a second push needs 2 and returns the newer record. With any other count
        // it keeps polling until waitFor times out.
        waitFor { record = Server.call("GET", "classes/PushRecord?order=-createdAt&where=$where").getJSONArray("results").takeIf { it.length() == number }?.getJSONObject(0); record != null }
        assertEquals(ParseInstallation.getCurrentInstallation().installationId, record!!.getString("installationId"))
        // The broadcast Parse would send, with the record's data as the payload extra; setPackage
        // limits the query below to this app's receivers.
        val intent = Intent("com.parse.push.intent.RECEIVE").setPackage(app.packageName).putExtra("com.parse.Data", record!!.getString("data"))
        // Robolectric leaves this broadcast undelivered, so each matching receiver class is
        // created and called directly on this thread.
        for (receiver in app.packageManager.queryBroadcastReceivers(intent, 0))
            (Class.forName(receiver.activityInfo.name).newInstance() as BroadcastReceiver).onReceive(app, intent)
        // Returned so tests can compare what the app shows with payload fields such as alert,
        // token and roomName.
        return JSONObject(record!!.getString("data"))
    }

    /**
     * Every notification posted so far, as Robolectric's shadow of the manager records them.
     */
    private fun notifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * The given user sends this device's user the text hello, signed with the sender's own session
     * token.
     */
    private fun message(from: JSONObject) =
            Server.call("POST", "functions/message", JSONObject(mapOf("userId" to me.getString("objectId"), "text" to "hello")), from.getString("sessionToken"))

    @Test
    fun messagePushNotifiesAndOpensTheThreadWithTheSender() {
        message(other)
        val push = deliverPush()
        // Both are waited for, since either may arrive only after the looper runs.
        waitFor { notifications().isNotEmpty() && broadcasts.isNotEmpty() }
        val notification = notifications().single()
        assertEquals(push.getString("alert"), shadowOf(notification).contentText)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel the notification names must already exist on the manager.
        assertTrue(manager.getNotificationChannel(notification.channelId) != null)
        // savedIntent is the intent inside the pending intent, so the tap target is checked
        // without sending it.
        val thread = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ThreadActivity::class.java.name, thread.component!!.className)
        assertEquals(other.getString("objectId"), thread.getStringExtra(ThreadActivity.EXTRA_USER_ID))
        assertEquals(other.getString("username"), thread.getStringExtra(ThreadActivity.EXTRA_USER_NAME))
        // Exactly one broadcast, the messages update; a resubmit broadcast here would fail the
        // test.
        assertEquals(listOf(CustomParseReceiver.BROADCAST_DEFAULT_MESSAGES_UPDATE), broadcasts)
    }

    @Test
    fun aMessageFromAUserNamedCallingIsStillAMessage() {
        // A name beginning with calling, made unique by the clock, must still produce a message
        // thread opened under that name.
        val name = "calling" + System.nanoTime()
        message(Server.newUser(mapOf("username" to name)))
        deliverPush()
        waitFor { notifications().isNotEmpty() }
        assertEquals(name, shadowOf(notifications().single().contentIntent).savedIntent.getStringExtra(ThreadActivity.EXTRA_USER_NAME))
    }

    @Test
    fun eachMessageNotificationOpensItsOwnSender() {
        val third = Server.newUser()
        message(other)
        deliverPush()
        message(third)
        // 2 because the first record is still stored; deliverPush waits for both and delivers the
        // newest.
        deliverPush(2)
        waitFor { notifications().size == 2 }
        val senders = notifications().map { shadowOf(it.contentIntent).savedIntent.getStringExtra(ThreadActivity.EXTRA_USER_ID) }
        // Compared as sets, so the order of the notifications doesn't matter.
        assertEquals(setOf(other.getString("objectId"), third.getString("objectId")), senders.toSet())
    }

    @Test
    fun callPushRingsAndAcceptOpensTheVideoRoom() {
        Server.call("POST", "functions/getVideoRoom", JSONObject(mapOf("userId" to me.getString("objectId"))), other.getString("sessionToken"))
        val push = deliverPush()
        var ringing: Intent? = null
        // Each read consumes one started intent, so anything other than the incoming call screen
        // is passed over until that screen appears.
        waitFor { ringing = shadowOf(app).nextStartedActivity; ringing?.component?.className == IncomingCallActivity::class.java.name }
        val call = Robolectric.buildActivity(IncomingCallActivity::class.java, ringing).setup().get()
        assertEquals(other.getString("username"), call.findViewById<TextView>(R.id.callerName).text.toString())
        call.findViewById<Button>(R.id.acceptCall).performClick()
        val video = shadowOf(call).nextStartedActivity
        // Accepting must start the video screen carrying the push's token.
        assertEquals(push.getString("token"), video.getStringExtra(VideoActivity.EXTRA_TOKEN))
        val room = Robolectric.buildActivity(VideoActivity::class.java, video).setup().get()
        assertEquals("Connecting to room " + push.getString("roomName"), room.findViewById<TextView>(R.id.roomStatus).text.toString())
        assertTrue(call.isFinishing)

        // A second screen built from the same ringing intent tests the decline path without
        // another push.
        val declined = Robolectric.buildActivity(IncomingCallActivity::class.java, ringing).setup().get()
        declined.findViewById<Button>(R.id.declineCall).performClick()
        assertTrue(declined.isFinishing)
    }


    @Test
    fun resubmitPushFromTheSystemIsBroadcastNotShown() {
        // Uploads JSON instead of an image, then marks the response as a Parse file pointer so
        // verify takes it as the photo.
        val junk = Server.call("POST", "files/selfie.jpg", JSONObject(mapOf("not" to "a photo")), me.getString("sessionToken")).put("__type", "File")
        Server.call("POST", "functions/verify", JSONObject(mapOf("photo" to junk)), me.getString("sessionToken"))
        deliverPush()
        waitFor { broadcasts.isNotEmpty() }
        assertEquals(listOf(CustomParseReceiver.BROADCAST_RESUBMIT_PHOTO), broadcasts)
        // This push may only broadcast; posting a notification for it fails the test.
        assertTrue(notifications().isEmpty())
    }
}
