/*
 * Closes the custom-location dialog when its cancel view is clicked.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View

class CustomLocationDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
