/*
 * Shows an interstitial as soon as it finishes loading, after resetting the application's ad click
 * count; all other ad events are ignored.
 */
package com.belrotia.android.view.activity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.belrotia.android.BelrotiaApplication

import kotlin.jvm.internal.Ref

class FullScreenAdListener(private val interstitialAd: Ref.ObjectRef<InterstitialAd?>) : AdListener() {
    override fun onAdClosed() {

    }

    override fun onAdFailedToLoad(errorCode: Int) {

    }

    override fun onAdLoaded() {
        BelrotiaApplication.getInstance().resetAdsClickCount()
        // The holder's element must be set before loading completes.
        interstitialAd.element!!.show()
    }
}
