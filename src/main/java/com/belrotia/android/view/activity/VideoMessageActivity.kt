/*
 * Plays a video from the intent's "url" extra, with a close button that finishes the activity. The
 * video view gets a media controller anchored to it. A progress bar shows while the player
 * prepares, and playback starts only once preparation finishes.
 */
package com.belrotia.android.view.activity

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.VideoView

import com.belrotia.android.R

class VideoMessageActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.modal_bottomsheet_photo)

        findViewById<ImageView>(R.id.imgCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        findViewById<VideoView>(R.id.videoView).visibility = View.VISIBLE
        // The intent must carry a "url" string extra; Uri.parse throws on null, so a missing extra
        // fails here.
        findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(intent.getStringExtra("url")))

        val mediaController = MediaController(this)
        // Anchoring the controller to the video view places its playback controls over the video.
        findViewById<VideoView>(R.id.videoView).setMediaController(mediaController)
        mediaController.setAnchorView(findViewById<VideoView>(R.id.videoView))
        findViewById<VideoView>(R.id.videoView).requestFocus(0)
        // Progress stays visible until the video is ready to play
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Preparation is asynchronous, so hiding the progress bar and starting playback both wait
        // for this callback.
        findViewById<VideoView>(R.id.videoView).setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                findViewById<VideoView>(R.id.videoView).start()
            }
        })
    }
}
