/*
 * On confirm, sends the typed reason to the deactivateAccount cloud function and hides the dialog.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.EditText
import com.parse.ParseCloud
import com.parse.ParseUser

class ReportAccountClickListener internal constructor(val activity: SettingsActivity, private val reason: EditText, private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(view: View?) {
        Log.d("Log", "okButton")
        ParseCloud.callFunctionInBackground<ParseUser>("deactivateAccount", mapOf("reason" to reason.text.toString()), ReportAccountCallback(this))
        // The dialog is hidden as soon as the call is queued; if the call fails, it stays hidden
        // and only a log entry records the error.
        dialog.hide()
    }
}
