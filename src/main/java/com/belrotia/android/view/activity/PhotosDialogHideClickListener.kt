/*
 * Click listener that hides the given dialog, keeping it available to show again.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View

class PhotosDialogHideClickListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.hide()
    }
}
