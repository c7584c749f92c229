/*
 * Dismisses the dialog it was built with whenever the view is clicked.
 */
package com.belrotia.android.view.adapter

import android.app.Dialog
import android.view.View

internal class DialogDismissClickListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View) {

        dialog.dismiss()
    }
}
