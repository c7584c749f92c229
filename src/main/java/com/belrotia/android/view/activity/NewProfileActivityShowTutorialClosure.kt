/*
 * Singleton callback that replaces the application's current user only when the call succeeded
 * with a non-null user; errors are ignored.
 */
package com.belrotia.android.view.activity

import com.parse.FunctionCallback
import com.parse.ParseException
import com.parse.ParseUser
import com.belrotia.android.BelrotiaApplication

object NewProfileActivityShowTutorialClosure : FunctionCallback<ParseUser> {
    override fun done(user: ParseUser?, e: ParseException?) {
        if (e == null && user != null)
            BelrotiaApplication.currentUser = user
    }
}
