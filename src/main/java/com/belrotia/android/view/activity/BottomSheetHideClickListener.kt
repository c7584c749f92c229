/*
 * Click listener that hides the bottom sheet dialog without dismissing it, so it can be shown
 * again.
 */
package com.belrotia.android.view.activity

import android.support.design.widget.BottomSheetDialog
import android.view.View

class BottomSheetHideClickListener(private val dialog: BottomSheetDialog) : View.OnClickListener {

    override fun onClick(view: View) {
        dialog.hide()
    }
}
