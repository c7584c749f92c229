/*
 * Singleton dialog button listener that just dismisses the dialog it belongs to.
 */
package com.belrotia.android.view.activity

import android.content.DialogInterface

object RegistrationShowMessageClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
