/*
 * Stateless singleton dialog button listener that does nothing when clicked.
 */
package com.belrotia.android.view.activity

import android.content.DialogInterface

object ReadPermissionsExplanationListener: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
    }
}
