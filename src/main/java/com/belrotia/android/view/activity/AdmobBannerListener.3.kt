/*
 * Shows the banner ad only when it has loaded and the application allows ads, and hides it
 * otherwise.
 */
package com.belrotia.android.view.activity

import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.belrotia.android.BelrotiaApplication

class AdmobBannerListener(private val mAdView: AdView) : AdListener() {
    override fun onAdFailedToLoad(error: Int) {
        // A failed load always collapses the banner, so it takes no layout space.
        mAdView.visibility = View.GONE
    }

    override fun onAdLoaded() {
        // A loaded ad still stays hidden unless loadAd() returns true.
        if (BelrotiaApplication.getInstance().loadAd())
            mAdView.visibility = View.VISIBLE
        else
            mAdView.visibility = View.GONE
    }

    override fun onAdClosed() {

    }

    override fun onAdLeftApplication() {
    }

    override fun onAdOpened() {
    }
}
