/*
 * On click, calls the resetBlocks cloud function in the background and passes itself to the reply
 * handler.
 */
package com.belrotia.android.view.activity

import android.view.View
import com.parse.ParseCloud

class ResetBlocksClickListener internal constructor(val activity: SettingsActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        // ResetBlocksCallback reaches the activity through this listener's activity property.
        ParseCloud.callFunctionInBackground<Void>("resetBlocks", mapOf("test" to ""), ResetBlocksCallback(this))
    }
}
