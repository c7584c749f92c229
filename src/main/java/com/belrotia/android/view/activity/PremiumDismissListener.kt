/*
 * Dismisses the premium offer dialog without starting any purchase.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View

class PremiumDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
