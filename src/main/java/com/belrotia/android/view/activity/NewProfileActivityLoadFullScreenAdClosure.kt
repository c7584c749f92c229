/*
 * Ad listener for a full-screen ad that resets the application's ad click count as soon as the ad
 * loads and then shows the ad held in the shared reference, which !! requires to be non-null.
 */
package com.belrotia.android.view.activity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.belrotia.android.BelrotiaApplication
import java.util.concurrent.atomic.AtomicReference

class NewProfileActivityLoadFullScreenAdClosure(
        private val interstitialAd: AtomicReference<InterstitialAd?>
) : AdListener() {
    override fun onAdClosed() {}
    override fun onAdFailedToLoad(errorCode: Int) {}

    override fun onAdLoaded() {
        BelrotiaApplication.instance.resetAdsClickCount()
        interstitialAd.get()!!.show()
    }
}
