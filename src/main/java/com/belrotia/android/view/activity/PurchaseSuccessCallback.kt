/*
 * Receives a cloud function's user result after a purchase. On success it stores the returned user
 * as current and reloads the banner; on failure it shows the error text.
 */
package com.belrotia.android.view.activity

import com.parse.FunctionCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.belrotia.android.BelrotiaApplication

internal class PurchaseSuccessCallback(private val listener: ThreadActivity.PurchaseListener):FunctionCallback<ParseUser> {
    override fun done(result: ParseUser?, exception: ParseException?) {
        if (exception == null) {
            // A null user with no error changes nothing.
            if (result != null) {
                BelrotiaApplication.setCurrentUser(result)
                listener.activity.loadAdmobBanner()
            }
        }else{
            listener.activity.showMessage(exception.localizedMessage.toString())
        }
    }
}
