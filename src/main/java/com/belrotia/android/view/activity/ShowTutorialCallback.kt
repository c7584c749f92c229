/*
 * Singleton callback that stores the returned user as current when the server function succeeds
 * with a user; errors and null results are ignored.
 */
package com.belrotia.android.view.activity

import com.parse.FunctionCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.belrotia.android.BelrotiaApplication

internal object ShowTutorialCallback:FunctionCallback<ParseUser> {
    override fun done(result: ParseUser?, exception: ParseException?) {
        if (exception == null) {
            if (result != null) {
                BelrotiaApplication.setCurrentUser(result)
            }
        }
    }
}
