/*
 * The ringing screen of an incoming video call, opened by CustomParseReceiver from a "calling"
 * push. It shows the caller's name; accepting opens VideoActivity with the push's token and room
 * and closes this screen, declining just closes it.
 */
package com.belrotia.android.view.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.belrotia.android.R

class IncomingCallActivity : AppCompatActivity() {

    companion object {
        /**
         * Extra keys are prefixed with this class's simple name.
         */
        val EXTRA_USER_ID = IncomingCallActivity::class.java.simpleName + ".EXTRA_USER_ID"
        val EXTRA_USER_NAME = IncomingCallActivity::class.java.simpleName + ".EXTRA_USER_NAME"
        val EXTRA_TOKEN = IncomingCallActivity::class.java.simpleName + ".EXTRA_TOKEN"
        val EXTRA_ROOM_NAME = IncomingCallActivity::class.java.simpleName + ".EXTRA_ROOM_NAME"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)

        findViewById<TextView>(R.id.callerName).text = intent.getStringExtra(EXTRA_USER_NAME)
        findViewById<Button>(R.id.acceptCall).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                VideoActivity.startActivity(intent.getStringExtra(EXTRA_TOKEN), intent.getStringExtra(EXTRA_ROOM_NAME), this@IncomingCallActivity)
                finish()
            }
        })
        findViewById<Button>(R.id.declineCall).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
    }
}
