/*
 * Handles the server's reply after a purchase. On success with a returned user, it replaces the
 * app-wide current user and recreates the settings screen; on error it shows the error text there.
 */
package com.belrotia.android.view.activity

import com.parse.FunctionCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.belrotia.android.BelrotiaApplication

class UpgradePremiumCallback internal constructor(private val listener: SettingsActivity.PurchaseListener) : FunctionCallback<ParseUser> {

    override fun done(user: ParseUser?, e: ParseException?) {
        if (e == null) {
            // With no error and no user, nothing changes and nothing is shown.
            if (user != null) {
                BelrotiaApplication.currentUser = user
                listener.settings.recreate()
            }
        } else {
            listener.settings.showMessage(e.localizedMessage.toString())
        }
    }
}
