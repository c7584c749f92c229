/*
 * Hides the remove-account dialog when clicked.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View

class RemoveAccountDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // hide() keeps the dialog attached, so it can be shown again, unlike dismiss().
        dialog.hide()
    }
}
