/*
 * Hides the bottom sheet on click; unlike dismiss, hide keeps the dialog so it can be shown again.
 */
package com.belrotia.android.view.activity

import android.support.design.widget.BottomSheetDialog
import android.view.View

internal class ShareCancelClickListener(private val dialog:BottomSheetDialog):View.OnClickListener{
    override fun onClick(v: View?) {
        dialog.hide()
    }
}
