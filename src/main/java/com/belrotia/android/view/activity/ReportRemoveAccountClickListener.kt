/*
 * On tap, it turns on progress, sends the reason field's text to the "deactivateAccount" cloud
 * function and hides the dialog. DeactivateAccountCallback handles the result and reaches the
 * activity through this listener.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.EditText

import com.parse.ParseCloud

//Dialog report button

internal class ReportRemoveAccountClickListener(val activity: EditProfileActivity, private val reason: EditText, private val dialog: Dialog) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        Log.d("Log", "okButton")
        activity.showProgress(true)
        // The call runs in the background, so the dialog hides at once without waiting for the
        // result.
        ParseCloud.callFunctionInBackground("deactivateAccount",  mapOf("reason" to reason.text.toString()), DeactivateAccountCallback(this))
        dialog.hide()
    }
}
