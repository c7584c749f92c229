/*
 * Purchase callback for the profile screen that, on success with a returned user, stores that
 * user, recreates the activity and reloads its banner. A null user without an error does nothing,
 * and an error shows its localized message.
 */
package com.belrotia.android.view.activity

import com.parse.FunctionCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.belrotia.android.BelrotiaApplication

internal class NewProfileActivityPurchaseListenerOnSuccessClosure(
        private val listener: NewProfileActivity.PurchaseListener
) : FunctionCallback<ParseUser> {
    override fun done(user: ParseUser?, e: ParseException?) {
        if (e == null) {
            if (user != null) {
                BelrotiaApplication.currentUser = user
                listener.newProfileActivity.recreate()
                listener.newProfileActivity.loadAdmobBanner()
            }
        } else {
            listener.newProfileActivity.showMessage(e.localizedMessage.toString())
        }
    }
}
