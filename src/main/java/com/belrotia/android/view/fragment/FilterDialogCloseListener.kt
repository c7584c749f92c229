/*
 * Dismisses the dialog it holds when the view is clicked.
 */
package com.belrotia.android.view.fragment

import android.app.Dialog
import android.view.View

internal class FilterDialogCloseListener(private val dialog: Dialog) : View.OnClickListener {

  override fun onClick(view: View?) {
    dialog.dismiss()
  }
}
