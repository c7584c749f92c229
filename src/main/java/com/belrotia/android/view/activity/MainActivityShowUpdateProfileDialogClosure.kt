/*
 * Save handler for the profile dialog that gathers the spinner selections and intro text into a
 * parameter map. It drops unset entries and sends the map to the updateInfo cloud function in the
 * background. The dialog closes and the tutorial check runs without waiting for the reply, so that
 * check may still see the user as it was before the update.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.view.View
import android.widget.EditText
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseUser
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.view.NoDefaultSpinner

class MainActivityShowUpdateProfileDialogClosure(
        private val activity: MainActivity,
        private val status: NoDefaultSpinner?,
        private val height: NoDefaultSpinner?,
        private val weight: NoDefaultSpinner?,
        private val ethnicity: NoDefaultSpinner?,
        private val sexuality: NoDefaultSpinner?,
        private val tribe: NoDefaultSpinner?,
        private val intro: EditText?,
        private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val params = HashMap<String, Any?>()
        // status, ethnicity, sexuality, tribe and intro are dereferenced with !!, so each must be
        // non-null on click; their selected items are stored as they are, even when null.
        params["status"] = status!!.selectedItem
        if (height?.selectedItem != null) {
            // The height and weight items are parsed from their text, so "180" becomes 180; text
            // that is not a number throws NumberFormatException.
            params["height"] = height!!.selectedItem.toString().toInt()
        }
        if (weight?.selectedItem != null) {
            params["weight"] = weight!!.selectedItem.toString().toInt()
        }
        params["ethnicity"] = ethnicity!!.selectedItem
        params["sexuality"] = sexuality!!.selectedItem
        params["tribe"] = tribe!!.selectedItem
        params["intro"] = intro!!.text.toString()

        // Drop unset values (zero numbers, empty text) before sending
        val it = params.entries.iterator()
        while (it.hasNext()) {
            val pair = it.next()
            when {
                // Only Int and String values are filtered, so a height of 0 or an empty intro is
                // removed. Null values and other types stay in the map and are sent.
                pair.value is Int -> {
                    if ((pair.value as? Int) == 0)
                        it.remove()
                }
                pair.value is String -> {
                    val value: String? = pair.value as? String
                    if (value == null || value.isEmpty())
                        it.remove()
                }
            }
        }

        // On success, a returned user replaces the current user; on failure, the localized error
        // is shown on the activity.
        ParseCloud.callFunctionInBackground("updateInfo", params, FunctionCallback<ParseUser> { user, e ->
            if (e == null) {
                if (user != null)
                    BelrotiaApplication.currentUser = user
            } else {
                activity.showMessage(e.localizedMessage.toString())
            }
        })
        dialog.dismiss()

        if (BelrotiaApplication.currentUser!!.get("hasSeenMainCoachmarks") != null &&
                BelrotiaApplication.currentUser!!.get("hasSeenMainCoachmarks") as Boolean)
            return

        activity.showTutorial()
    }
}
