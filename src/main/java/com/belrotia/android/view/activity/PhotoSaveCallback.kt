/*
 * Second stage of the profile save chain; it reaches the activity through the
 * RetrieveFieldsCallback it was given and calls updateUser only after the photo upload succeeds.
 */
package com.belrotia.android.view.activity

import com.parse.ParseException
import com.parse.SaveCallback

class PhotoSaveCallback(private val callback: RetrieveFieldsCallback) : SaveCallback
{
    override fun done(e: ParseException?)
    {
        if (e != null) {
            // Показываем ошибку сохранения
            callback.activity.showProgress(false)
            callback.activity.showMessage(e.localizedMessage)
        } else {
            callback.activity.updateUser()
        }
    }
}
