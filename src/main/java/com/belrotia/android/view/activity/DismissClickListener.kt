/*
 * Closes the given dialog on click and does nothing else.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View

internal class DismissClickListener(private val dialog:Dialog):View.OnClickListener{
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
