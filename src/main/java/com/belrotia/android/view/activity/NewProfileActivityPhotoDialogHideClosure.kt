/*
 * Hides, rather than dismisses, the dialog it holds when its view is clicked.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View

class NewProfileActivityPhotoDialogHideClosure(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.hide()
    }
}
