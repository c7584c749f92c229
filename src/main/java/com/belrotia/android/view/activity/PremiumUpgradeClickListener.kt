/*
 * Starts the premium purchase once checkout is ready and closes the offer dialog.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View

class PremiumUpgradeClickListener(val activity: SettingsActivity, private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.mCheckout!!.whenReady(PremiumReadyListener(this))
        // The dialog closes right away, without waiting for billing to become ready.
        dialog.dismiss()
    }
}
