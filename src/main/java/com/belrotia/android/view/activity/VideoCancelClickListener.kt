/*
 * Hides the bottom sheet on click without dismissing it, so the same dialog can be shown again.
 */
package com.belrotia.android.view.activity

import android.support.design.widget.BottomSheetDialog
import android.view.View

internal class VideoCancelClickListener(private val dialog:BottomSheetDialog):View.OnClickListener{
    override fun onClick(v: View?) {
        dialog.hide()
    }
}
