/*
 * Cloud-function callback that receives a ParseUser after a purchase on the main screen. On
 * success with a user, it stores that user, recreates the activity and reloads the banner. On
 * error, it shows the localized message.
 */
package com.belrotia.android.view.activity

import com.parse.FunctionCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.belrotia.android.BelrotiaApplication

class MainActivityPurchaseListenerOnSuccessClosure(
        private val listener: MainActivity.PurchaseListener
) : FunctionCallback<ParseUser> {
    override fun done(user: ParseUser?, e: ParseException?) {
        if (e == null) {
            if (user != null) {
                BelrotiaApplication.currentUser = user
                listener.mainActivity.recreate()
                listener.mainActivity.loadAdmobBanner()
            }
        } else {
            listener.mainActivity.showMessage(e.localizedMessage.toString())
        }

        // This runs after both the success and error branches, and !! throws if there is no
        // current user. The tutorial is skipped only when hasSeenMainCoachmarks is present and
        // true.
        if (BelrotiaApplication.currentUser!!.get("hasSeenMainCoachmarks") != null &&
                BelrotiaApplication.currentUser!!.get("hasSeenMainCoachmarks") as Boolean)
            return

        listener.mainActivity.showTutorial()
    }
}
