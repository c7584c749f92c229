/*
 * Binds a list of wink records to RecyclerView rows, where each element is expected to be a map
 * holding a "user" map and a "createdAt" Date. onCreateViewHolder inflates the row and stores the
 * parent's context on the holder, and onBindViewHolder binds nothing for a holder whose context is
 * still null. A row with a user shows the thumbnail through Picasso, the greeting text, an
 * optional timestamp, and opens that user's profile on tap. A row without a user is reset, because
 * holders are recycled.
 */
package com.belrotia.android.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.parse.ParseFile
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.util.Converter
import com.belrotia.android.view.activity.NewProfileActivity
import java.util.Date
import java.util.HashMap

class WinkAdapter(var users: List<Any>? = null) : RecyclerView.Adapter<WinkAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so no bind calls happen.
        return if (users != null) users!!.size else 0
    }

    override fun onBindViewHolder(holder: WinkAdapter.ViewHolder, position: Int) {
        // An element that is not a map is skipped entirely, so the holder keeps whatever a
        // previous row bound into it.
        if (holder.context != null && users != null && users!!.isNotEmpty() && users!![position] as? HashMap<String, Any> != null) {
            val user = (users!![position] as? HashMap<String, Any>)?.get("user") as? HashMap<String, Any>
            val createdAt = (users!![position] as? HashMap<String, Any>)?.get("createdAt") as? Date
            // Stays empty when there is no thumbnail, and that empty value is still passed to the
            // profile screen.
            var avatar = ""
            if (user != null) {
                if (user["thumbnail"] != null) {
                    avatar = (user["thumbnail"] as ParseFile).url
                    Picasso.with(holder.context)
                            .load((user["thumbnail"] as ParseFile).url)
                            .fit()
                            .placeholder(R.drawable.ic_profile_default)
                            .into(holder.pic)

                } else {
                    Picasso.with(holder.context).load(R.drawable.ic_profile_default).into(holder.pic)
                }
                holder.name.text = holder.context!!.getString(R.string.user_winked_at_you, user["username"] )

                if (createdAt != null && holder.time != null) {
                    holder.time.text = Converter.dateToStr(createdAt)
                }
                // The listener captures this bind's user and avatar, and the next bind of this
                // holder replaces it.
                holder.itemView.setOnClickListener {
                    NewProfileActivity.startActivity(holder.context!!, user["objectId"] as String, holder.pic, avatar)
                }
            } else {
                // These resets clear the image, text and listener left by an earlier row with a
                // user.
                Picasso.with(holder.context).load(R.drawable.ic_profile_default).into(holder.pic)
                holder.name.text = ""
                holder.itemView.setOnClickListener(null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WinkAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wink, parent, false)
        val viewHolder = ViewHolder(view)
        // Set here because onBindViewHolder requires it to be non-null before binding.
        viewHolder.context = parent.context
        return viewHolder
    }

    class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val pic = itemView.findViewById<ImageView>(R.id.profilePic)
        val name = itemView.findViewById<TextView>(R.id.winkText)
        /**
         * Nullable because findViewById returns null if the layout has no view with that id.
         */
        val time: TextView? = itemView.findViewById<TextView>(R.id.winkTimestamp)
        var context: Context? = null
    }
}
