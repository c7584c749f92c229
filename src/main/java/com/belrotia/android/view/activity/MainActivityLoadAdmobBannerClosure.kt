/*
 * Ad listener for a main-screen banner that hides the banner when loading fails.
 */
package com.belrotia.android.view.activity

import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.belrotia.android.BelrotiaApplication

class MainActivityLoadAdmobBannerClosure(
        private val adView: AdView
) : AdListener() {
    override fun onAdClosed() {}
    override fun onAdFailedToLoad(errorCode: Int) {
        adView .visibility = View.GONE
    }
    override fun onAdLeftApplication() {}
    override fun onAdOpened() {}

    override fun onAdLoaded() {
        // After a successful load, the banner is shown only if the application's loadAd() returns
        // true, and otherwise stays hidden.
        if (BelrotiaApplication.instance.loadAd())
            adView.visibility = View.VISIBLE
        else
            adView .visibility = View.GONE
    }
}
