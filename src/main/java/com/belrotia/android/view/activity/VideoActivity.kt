/*
 * Stands in for the screen of the video-call service: the app gets a token and a room name for a
 * call (from the getVideoRoom cloud function or a call push), but no video-call service is part of
 * this build. So this screen only shows "Connecting to room X" for the room it was given, and its
 * hang-up button closes it. The token is passed along for the real service and not used here.
 */
package com.belrotia.android.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.belrotia.android.R

class VideoActivity : AppCompatActivity() {

    companion object {
        /**
         * Extra keys are prefixed with this class's simple name.
         */
        val EXTRA_TOKEN = VideoActivity::class.java.simpleName + ".EXTRA_TOKEN"
        val EXTRA_ROOM = VideoActivity::class.java.simpleName + ".EXTRA_ROOM"

        fun startActivity(token: String?, room: String?, context: Context) {
            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra(EXTRA_TOKEN, token)
            intent.putExtra(EXTRA_ROOM, room)
            ContextCompat.startActivity(context, intent, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        findViewById<TextView>(R.id.roomStatus).text = "Connecting to room " + intent.getStringExtra(EXTRA_ROOM)
        findViewById<Button>(R.id.hangUp).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }
}
