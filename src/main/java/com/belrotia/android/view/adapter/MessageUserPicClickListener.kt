/*
 * Opens a message sender's profile in NewProfileActivity from the user map's objectId, the
 * holder's picture view and the image URL.
 */
package com.belrotia.android.view.adapter

import android.view.View
import com.belrotia.android.view.activity.NewProfileActivity
import java.util.concurrent.atomic.AtomicReference

/** {@link View.OnClickListener} that shows user profile. */
internal class MessageUserPicClickListener(
    private val holder: MessagingAdapter.ViewHolder,
    private val user: HashMap<*, *>?,
    private val imageUrl: AtomicReference<String?>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // imageUrl is read at click time; a null map, objectId, pic or URL throws here.
        NewProfileActivity.startActivity(holder.context!!, user?.get("objectId") as String, holder.pic!!, imageUrl.get()!!)
    }
}
