/*
 * Click listener that hides the given dialog instead of dismissing it, so it can be shown again.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View

class SetUserDataDialogHideClickListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.hide()
    }
}
