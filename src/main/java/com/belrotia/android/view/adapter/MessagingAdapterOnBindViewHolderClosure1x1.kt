package com.belrotia.android.view.adapter

import android.app.Dialog
import android.view.View

internal class MessagingAdapterOnBindViewHolderClosure1x1(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View) {

        dialog.dismiss()
    }
}
