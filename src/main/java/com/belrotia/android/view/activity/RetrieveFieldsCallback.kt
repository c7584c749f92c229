/*
 * First stage of a two-step profile save: on failure it stops the progress indicator and shows the
 * error, and on success it uploads the "photo" ParseFile and passes itself to PhotoSaveCallback.
 */
package com.belrotia.android.view.activity

import com.parse.ParseException
import com.parse.ParseFile
import com.parse.SaveCallback

class RetrieveFieldsCallback(val activity: EditProfileActivity) : SaveCallback
{
    override fun done(e: ParseException?)
    {
        if (e != null) {
            // Показываем ошибку сохранения
            activity.showProgress(false)
            activity.showMessage(e.localizedMessage)
        } else {
            // Сохранение нового файла аватара на сервере
            val photoFile = activity.fields["photo"] as ParseFile
            // The activity's fields map is expected to hold a ParseFile under "photo".
            photoFile.saveInBackground(PhotoSaveCallback(this))
        }
    }
}
