/*
 * Ad listener for the profile screen banner that shows the banner whenever an ad loads and hides
 * it when loading fails, with no application-level check.
 */
package com.belrotia.android.view.activity

import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView

class NewProfileActivityLoadAdmobBannerClosure(
        private val adView: AdView
) : AdListener() {
    override fun onAdClosed() {}
    override fun onAdFailedToLoad(errorCode: Int) {
        adView .visibility = View.GONE
    }
    override fun onAdLeftApplication() {}
    override fun onAdOpened() {}

    override fun onAdLoaded() {
        adView.visibility = View.VISIBLE
    }
}
