/*
 * Second step of the save chain. Once the photo upload finishes, registration is attempted with
 * the activity's fields, which are reached through the first callback; an error's text is shown
 * instead.
 */
package com.belrotia.android.view.activity

import com.parse.ParseException
import com.parse.SaveCallback

class RetrieveFieldsPhotoSaveCallback(private val callback: RetrieveFieldsSaveCallback) : SaveCallback {
    override fun done(e: ParseException?) {
        if (e != null) {
            this.callback.activity.showMessage(e.localizedMessage)
        } else {

            this.callback.activity.presenter.attemptRegistration(this.callback.activity.fields)
        }
    }
}
