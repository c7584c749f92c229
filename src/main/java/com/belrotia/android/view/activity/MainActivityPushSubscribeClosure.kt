/*
 * Logs the result of a Parse save under the BelrotiaApplication tag: success at debug level,
 * otherwise the error with its stack trace.
 */
package com.belrotia.android.view.activity

import android.util.Log
import com.parse.ParseException
import com.parse.SaveCallback

object MainActivityPushSubscribeClosure : SaveCallback {
    override fun done(e: ParseException?) {
        if (e == null) Log.d("BelrotiaApplication", "Successfully subscribed to Parse!")
        else Log.e("BelrotiaApplication", "Failed to subscribe to Parse", e)
    }
}
