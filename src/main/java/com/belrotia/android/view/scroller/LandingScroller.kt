/*
 * A RecyclerView smooth scroller that, while seeking its target, keeps scrolling down 2 pixels per
 * 10 ms step; its other callbacks do nothing.
 */
package com.belrotia.android.view.scroller

import android.support.v7.widget.RecyclerView
import android.view.View

class LandingScroller : RecyclerView.SmoothScroller() {
    override fun onSeekTargetStep(dx: Int, dy: Int, state: RecyclerView.State?, action: Action?) {
        // The requested dx and dy are ignored, so every seek step makes the same fixed move.
        action?.duration = 10
        action?.dy = 2
    }

    override fun onTargetFound(targetView: View?, state: RecyclerView.State?, action: Action?) {
    }

    override fun onStart() {
    }

    override fun onStop() {
    }
}
