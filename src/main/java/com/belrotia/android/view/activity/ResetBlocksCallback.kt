/*
 * Handles the resetBlocks reply: on success it shows "Done" in the settings activity; on error it
 * only logs to standard error.
 */
package com.belrotia.android.view.activity

import com.parse.FunctionCallback
import com.parse.ParseException

class ResetBlocksCallback internal constructor(private val listener: ResetBlocksClickListener) : FunctionCallback<Void> {

    override fun done(v: Void?, e: ParseException?) {
        if (e == null) {
            listener.activity.showMessage("Done")
        } else {
            System.err.println(e.localizedMessage.toString())
            e.printStackTrace()
        }
    }
}
