/*
 * Cancel handler for the remove-account dialog; a tap only hides the dialog it was built with.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View

/**
 * Dialog Cancel Remove Account button onClickListener.
 */
internal class RemoveAccountCancelClickListener(private val dialog: Dialog) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        dialog.hide()
    }
}
