/*
 * Handles incoming Parse push notifications by reading the JSON payload under KEY_PUSH_DATA. A
 * call payload starts the incoming call screen and posts a notification for it. Other payloads
 * post a message notification that opens the thread screen. Both paths pass the payload's userId
 * and a name taken from the alert into the intent, and store the badge count in the application.
 * In-app listeners are told to refresh through local broadcasts.
 */
package com.belrotia.android.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import com.parse.ParsePushBroadcastReceiver
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.util.NotificationUtils
import com.belrotia.android.view.activity.IncomingCallActivity
import com.belrotia.android.view.activity.ThreadActivity
import org.json.JSONObject

class CustomParseReceiver : ParsePushBroadcastReceiver() {

    /**
     * Action strings for LocalBroadcastManager intents; a listener must register for the exact
     * string to receive it.
     */
    companion object {
        const val BROADCAST_DEFAULT_MESSAGES_UPDATE = "BROADCAST_DEFAULT_MESSAGES_UPDATE"
        const val BROADCAST_DEFAULT_BADGE_UPDATE = "BROADCAST_DEFAULT_BADGE_UPDATE"
        const val BROADCAST_RESUBMIT_PHOTO = "BROADCAST_RESUBMIT_PHOTO"
        const val BROADCAST_DEFAULT_SHOW_PREMIUM = "BROADCAST_DEFAULT_SHOW_PREMIUM"
    }


    override fun onPushReceive(context: Context, intentData: Intent) {
        Log.d("onPushReceive", "intent " + intentData.toString())
        // Only the extra keys are logged, not their values.
        dumpIntent(intentData)
        val data = intentData.extras.getString(ParsePushBroadcastReceiver.KEY_PUSH_DATA)
        // The call path needs the text calling somewhere in the raw payload and also a roomName
        // key. A payload missing either one is handled as a message. This check parses the payload
        // outside any try block.
        if (data.contains("calling") && JSONObject(data).has("roomName")) {
            val callIntent = Intent(context, IncomingCallActivity::class.java)
            val notificationUtils = NotificationUtils(context)
            // The payload is parsed again into a local that shadows the raw string. getString
            // throws if alert, userId, roomName or token is missing.
            val data = JSONObject(intentData.extras.getString(ParsePushBroadcastReceiver.KEY_PUSH_DATA))
            val alert = data.getString("alert")
            val userId = data.getString("userId")
            val roomName = data.getString("roomName")
            val token = data.getString("token")
            // The caller's name is the last word of the alert
            val userName = alert.substring(alert.lastIndexOf(" ") + 1)
            // The badge is optional: a missing or non-integer value leaves the stored count
            // unchanged.
            try {
                BelrotiaApplication.badgeCount = data.getInt("badge")
            } catch (e: Exception) {
            }
            callIntent.putExtra(IncomingCallActivity.EXTRA_USER_ID, userId)
            callIntent.putExtra(IncomingCallActivity.EXTRA_USER_NAME, userName)
            callIntent.putExtra(IncomingCallActivity.EXTRA_TOKEN, token)
            callIntent.putExtra(IncomingCallActivity.EXTRA_ROOM_NAME, roomName)
            notificationUtils.showNotificationMessage(context.resources.getString(R.string.app_name), alert, callIntent)
            // Starting an activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK. The
            // activity is started directly, so the call screen opens without tapping the
            // notification.
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(callIntent)
            // Listeners are told to refresh messages after a call too.
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_DEFAULT_MESSAGES_UPDATE))
        } else {
            // Any failure while parsing or showing a message is caught and logged here. The push
            // is then dropped and nothing propagates out of the receiver.
            try {
                val threadIntent = Intent(context, ThreadActivity::class.java)
                val notificationUtils = NotificationUtils(context)
                val data = JSONObject(intentData.extras.getString(ParsePushBroadcastReceiver.KEY_PUSH_DATA))
                val alert = data.getString("alert")
                val userId = data.getString("userId")
                // The sender's name is the last word of the alert
                val userName = alert.substring(alert.lastIndexOf(" ") + 1)
                try {
                    BelrotiaApplication.badgeCount = data.getInt("badge")
                } catch (e: Exception) {
                }
                threadIntent.putExtra(ThreadActivity.EXTRA_USER_ID, userId)
                threadIntent.putExtra(ThreadActivity.EXTRA_USER_NAME, userName)
                // Verification resubmit requests from this account are broadcast instead of being shown
                if (userId == "n2I990NvNr" && alert.contains("resubmit your verification", true)) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_RESUBMIT_PHOTO))
                    Log.e("onPushReceive", "resubmit your verification SENT")
                } else {
                    notificationUtils.showNotificationMessage(context.resources.getString(R.string.app_name), alert, threadIntent)
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(BROADCAST_DEFAULT_MESSAGES_UPDATE))
                }
            } catch (e: Exception) {
                Log.e("onPushReceive", "push not shown", e)
            }
        }
    }

    /**
     * Logs each extra key between start and end markers at error level; an intent without extras
     * logs nothing.
     */
    fun dumpIntent(i: Intent) {
        val extras: Bundle? = i.extras
        if (extras != null) {
            val keys = extras.keySet().iterator()
            Log.e("onPushReceive", "Dumping Intent start")
            while (keys.hasNext()) {
                val key = keys.next()
                Log.e("onPushReceive", "[" + key + "]")
            }
            Log.e("onPushReceive", "Dumping Intent end")
        }
    }
}
