/*
 * After the registration data saves, uploads the photo held in the activity's fields and passes
 * control to the photo callback. A save error is shown as a message instead.
 */
package com.belrotia.android.view.activity

import com.parse.ParseException
import com.parse.ParseFile
import com.parse.SaveCallback

class RetrieveFieldsSaveCallback(val activity: RegistrationActivity) : SaveCallback {

    override fun done(e: ParseException?) {
        if (e != null) {
            this.activity.showMessage(e.localizedMessage)
        } else {

            // fields must hold a ParseFile under "photo", or this cast throws.
            val file = activity.fields["photo"] as ParseFile
            file.saveInBackground(RetrieveFieldsPhotoSaveCallback(this))

        }
    }
}
