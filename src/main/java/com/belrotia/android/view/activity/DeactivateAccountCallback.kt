/*
 * Handles the result of the deactivateAccount cloud call. On success it shows "Done", unlinks the
 * user from this device's installation, logs out and opens LandingActivity, and on failure it only
 * prints the error.
 */
package com.belrotia.android.view.activity

import android.content.Intent

import com.parse.FunctionCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseUser
import com.belrotia.android.BelrotiaApplication

internal class DeactivateAccountCallback(private val listener: ReportRemoveAccountClickListener) : FunctionCallback<ParseUser>
{
    override fun done(`object`: ParseUser?, e: ParseException?)
    {
        // Выполнен запрос на удаление
        if (e == null) {
            // Выводим сообщение "Готово"
            listener.activity.showMessage( "Done")

            // detach the user from this installation
            val installation = ParseInstallation.getCurrentInstallation()
            // Removing the "user" key keeps this installation from staying linked to the
            // deactivated account.
            installation.remove("user")
            installation.saveInBackground()
            // unauthorize user and close profile editing
            ParseUser.logOut()
            // A blank ParseUser takes the place of the logged-out one in the shared application
            // field.
            BelrotiaApplication.currentUser = ParseUser()
            listener.activity.startActivity(Intent(listener.activity.applicationContext, LandingActivity::class.java))
            // finishAffinity closes every activity in this task, so Back cannot return to the
            // profile screens.
            listener.activity.finishAffinity()
        } else {
            System.err.println(e.localizedMessage.toString())
            e.printStackTrace()
        }
    }
}
