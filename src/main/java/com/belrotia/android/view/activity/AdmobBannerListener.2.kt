/*
 * Shows or hides a banner AdView based on how loading went: a loaded ad is made visible only when
 * the application's loadAd() returns true, and a failed load always hides the view.
 */
package com.belrotia.android.view.activity

import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.belrotia.android.BelrotiaApplication

class AdmobBannerListener(private val mAdView: AdView) : AdListener() {

    override fun onAdLoaded() {
        if(BelrotiaApplication.getInstance().loadAd())
        mAdView.visibility = View.VISIBLE
        else
        mAdView.visibility = View.GONE
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        mAdView.visibility = View.GONE

    }

    override fun onAdOpened() {

    }

    override fun onAdClosed() {

    }

    override fun onAdLeftApplication() {

    }
}
