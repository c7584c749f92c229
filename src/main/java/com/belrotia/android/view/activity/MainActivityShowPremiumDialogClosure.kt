/*
 * Click handler on the main screen's premium dialog that starts a subscription purchase through
 * the activity's Checkout once billing is ready.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.ProductTypes

class MainActivityShowPremiumDialogClosure(
        private val activity: MainActivity,
        private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // whenReady may call onReady later, so the dialog is dismissed without waiting for the
        // purchase flow to open.
        activity.mCheckout.whenReady(object : Checkout.EmptyListener() {
            override fun onReady(requests: BillingRequests) {
                requests.purchase(ProductTypes.SUBSCRIPTION, "premium_subscription_11_95", null, activity.mCheckout.purchaseFlow)
            }
        })
        dialog.dismiss()
    }
}
