/*
 * Fills conversation rows from a list of maps, one per conversation. Each map holds a "user" map,
 * the last message text, an unread "badge" count and the time of the last message.
 * onBindViewHolder sets the picture, name, badge, message and time, and adds two tap targets.
 * Tapping the row opens ThreadActivity for that user. Tapping the picture opens
 * NewProfileActivity. onCreateViewHolder stores the parent's context in each holder, which both
 * the binding and the taps rely on.
 */
package com.belrotia.android.view.adapter

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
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
import com.belrotia.android.view.activity.ThreadActivity

import java.util.Date

class ConvoAdapter(
    var users: List<Any>? = null
) : RecyclerView.Adapter<ConvoAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.context ?: return

        users?.takeIf { it.isNotEmpty() }?.apply {
            val user = (this[position] as? HashMap<String, Any?>)?.get("user") as? HashMap<String, Any?>
            val lastMessageText = (
                    this[position] as? HashMap<String, Any?>
                    )?.get("lastMessageText") as? String
            val badgeCount = (this[position] as? HashMap<String, Any?>)?.get("badge") as? Number
            val date = (this[position] as? HashMap<String, Any?>)?.get("lastMessageAt") as? Date
            // This stays empty unless the user has a thumbnail, and it is later passed to the
            // profile screen along with the picture view.
            var userThumbnailUrl = ""

            if (user != null && user["thumbnail"] != null) {
                userThumbnailUrl = (user["thumbnail"] as ParseFile).url

                Picasso.with(holder.context)
                    .load((user["thumbnail"] as ParseFile).url)
                    .fit()
                    .placeholder(R.drawable.ic_profile_default)
                    .into(holder.pic)
            } else {
                // A row with no thumbnail still loads the default image, so a recycled row never
                // keeps another user's picture.
                Picasso.with(holder.context).load(R.drawable.ic_profile_default).into(holder.pic)
            }

            // The badge only shows for a count above zero. A count of 3 shows "3", while 0, a
            // negative count or no entry hides it.
            if (badgeCount == null) {
                holder.badge?.visibility = View.GONE
            } else {
                if (badgeCount.toInt() > 0) {
                    holder.badge?.text = badgeCount.toString()
                    holder.badge?.visibility = View.VISIBLE
                } else {
                    holder.badge?.visibility = View.GONE
                }
            }

            holder.name?.text = user?.get("username") as? String
            holder.message?.text = lastMessageText

            if (date != null) {
                holder.time?.text = Converter.dateToStr(date)
            } else {
                // The time is cleared when there is no date, so a recycled row does not show a
                // stale timestamp.
                holder.time?.text = ""
            }

            holder.itemView.setOnClickListener {
                val threadIntent = Intent(holder.context, ThreadActivity::class.java)

                // The extras use the user's "objectId" and "username"; without a user map, both
                // are null.
                threadIntent.putExtra(ThreadActivity.EXTRA_USER_ID, user?.get("objectId") as? String)
                threadIntent.putExtra(ThreadActivity.EXTRA_USER_NAME, user?.get("username") as? String)

                ContextCompat.startActivity(holder.context!!, threadIntent, null)
            }

            // The user's objectId is cast to a non-null String, so this tap needs a user map that
            // has an id.
            holder.pic?.setOnClickListener {
                NewProfileActivity.startActivity(
                    holder.context!!,
                    user?.get("objectId") as String,
                    holder.pic,
                    userThumbnailUrl
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return users?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_convo, parent, false)

        val viewHolder = ViewHolder(v)
        viewHolder.context = parent.context

        return viewHolder
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context? = null
        val pic: ImageView? = itemView.findViewById(R.id.profilePic)
        val name: TextView? = itemView.findViewById(R.id.convoUser)
        val badge: TextView? = itemView.findViewById(R.id.badge)
        val message: TextView? = itemView.findViewById(R.id.convoMessage)
        val time: TextView? = itemView.findViewById(R.id.convoTimestamp)
    }
}
