/*
 * Click listener that dismisses the bottom sheet dialog, which ends it instead of just hiding it.
 */
package com.belrotia.android.view.activity

import android.support.design.widget.BottomSheetDialog
import android.view.View

class BottomSheetDismissClickListener(private val dialog: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
