/*
 * Shows a splash screen over a two-column user grid, then after one second routes the user. A
 * missing session token leads to the landing screen. Otherwise the stored session is checked with
 * the server, which leads to the main screen or, after logging out, to landing. The splash
 * activity finishes in every path.
 */
package com.belrotia.android.view.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.widget.RelativeLayout
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.view.adapter.LandingUserAdapter

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The cover consumes every touch, so the grid beneath cannot be scrolled or tapped during
        // the splash.
        findViewById<RelativeLayout>(R.id.cover).setOnTouchListener { _, _ -> true }
        val manager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // This gap strategy lets the layout move items between the two columns to close empty
        // gaps.
        manager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS
        findViewById<RecyclerView>(R.id.landingUserGrid).layoutManager = manager
        findViewById<RecyclerView>(R.id.landingUserGrid).adapter = LandingUserAdapter()
        val handler = Handler()
        // The Handler is created on the main thread, so checkData also runs there, after a 1000 ms
        // delay.
        handler.postDelayed({ checkData() }, 1000)
    }

    private fun checkData() {
        BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
        // A null cached user or a null session token both send the user straight to the landing
        // screen.
        if (BelrotiaApplication.currentUser?.sessionToken == null) {
            val intent = Intent(applicationContext, LandingActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            // The server validates the stored token. Whether a user came back decides the route; a
            // failed connection keeps the stored session.
            ParseUser.becomeInBackground(BelrotiaApplication.currentUser!!.sessionToken, LogInCallback { user: ParseUser?, e: ParseException? ->
                if (user != null) {
                    startActivity(Intent(applicationContext, MainActivity::class.java))
                } else {
                    // After a rejected session, the cached login is cleared, and currentUser is
                    // read again to match it.
                    if (e?.code != ParseException.CONNECTION_FAILED) ParseUser.logOut()
                    BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
                    startActivity(Intent(applicationContext, LandingActivity::class.java))
                }
                // Finishing in both branches keeps Back from returning to the splash.
                finish()
            })
        }
    }

    override fun onBackPressed() {
// Back press is ignored on the splash screen
    }
}
