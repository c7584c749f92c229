/*
 * Click handler that hides the settings bottom sheet with hide() instead of dismissing it.
 */
package com.belrotia.android.view.activity

import android.support.design.widget.BottomSheetDialog
import android.view.View

class NewProfileActivityShowBottomsheetSettingsClosure(private val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.hide()
    }
}
