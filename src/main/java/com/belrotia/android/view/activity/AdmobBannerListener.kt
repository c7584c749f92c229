/*
 * Shows or hides a banner AdView by the outcome of each load, and on success it asks the
 * application-wide loadAd() flag; it ignores the other ad events.
 */
package com.belrotia.android.view.activity

import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.belrotia.android.BelrotiaApplication

/**
 * Custom listener for AdMob.
 */
class AdmobBannerListener(private val adView: AdView) : AdListener() {
    /**
     * A successful load alone does not show the banner: when loadAd() returns false, GONE takes
     * the banner out of the layout.
     */
    override fun onAdLoaded() {
        // Show the ad only if the application allows it.
        if(BelrotiaApplication.instance.loadAd())
            adView.visibility = View.VISIBLE
        else
            adView.visibility = View.GONE
    }
    override fun onAdFailedToLoad(error: Int) {
        // Hide the ad for the failure.
        adView.visibility = View.GONE
    }
    override fun onAdClosed() {
        // Left blank
    }
    override fun onAdLeftApplication() {
        // Left blank
    }
    override fun onAdOpened() {
        // Left blank
    }
}
