/*
 * Handles the deactivateAccount reply. On success it shows "Done", detaches this device's
 * installation from the user, logs out and restarts at the landing screen. On error it only logs.
 */
package com.belrotia.android.view.activity

import android.content.Intent
import com.parse.FunctionCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseUser
import com.belrotia.android.BelrotiaApplication

class ReportAccountCallback internal constructor(private val listener: ReportAccountClickListener) : FunctionCallback<ParseUser> {

    override fun done(user: ParseUser?, e: ParseException?) {
        if (e == null) {
            listener.activity.showMessage("Done")

            // Clears the installation's user field and saves without waiting for the result.
            val installation = ParseInstallation.getCurrentInstallation();
            installation.remove("user");
            installation.saveInBackground();

            ParseUser.logOut()
            // An empty ParseUser replaces the old one rather than null, so later reads of
            // currentUser get an object.
            BelrotiaApplication.currentUser = ParseUser()
            val i = Intent(listener.activity.applicationContext, LandingActivity::class.java)
            listener.activity.startActivity(i)
            // finishAffinity closes every activity in the task, so Back cannot return to screens
            // of the removed account.
            listener.activity.finishAffinity()
        } else {
            System.err.println(e.localizedMessage.toString())
            e.printStackTrace()
        }
    }
}
