/*
 * Starts a subscription purchase when clicked. Once the checkout is ready, it requests the fixed
 * subscription product through the activity's purchase flow, and it closes the dialog right away.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View

import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.ProductTypes

internal class UpgradeClickListener(private val activity: ThreadActivity, private val dialog:Dialog):View.OnClickListener{
    override fun onClick(v: View) {
        activity.mCheckout.whenReady(object : Checkout.EmptyListener() {
            override fun onReady(requests: BillingRequests) {
                requests.purchase(ProductTypes.SUBSCRIPTION, "premium_subscription_11_95", null, activity.mCheckout.purchaseFlow)
            }
        })
        // Dismissal runs immediately, without waiting for readiness or the purchase result.
        dialog.dismiss()
    }
}
