/*
 * Once billing is ready, starts the subscription purchase through the activity's checkout purchase
 * flow.
 */
package com.belrotia.android.view.activity

import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.ProductTypes

class PremiumReadyListener(private val click: PremiumUpgradeClickListener) : Checkout.EmptyListener() {
    override fun onReady(requests: BillingRequests) {
        // The null argument is the developer payload; the result goes to whatever handles
        // mCheckout's purchaseFlow.
        requests.purchase(ProductTypes.SUBSCRIPTION, "premium_subscription_11_95", null, click.activity.mCheckout!!.purchaseFlow)
    }
}
