/*
 * Fills a landing screen with pictures that repeat in a fixed cycle of ten. The item count is
 * Int.MAX_VALUE, so the list never runs out when scrolled. Each bind picks a drawable only from
 * the row's position, so a row needs no data source. It shows the default profile image while
 * Picasso loads.
 */
package com.belrotia.android.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso
import com.belrotia.android.R

class LandingUserAdapter : RecyclerView.Adapter<LandingUserAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.context ?: return

        // The position modulo 10 picks the image. Position 23 gives 3 and shows landing3, while
        // positions 0, 10 and 20 give 0 and fall to landing10.
        val id = when (position % 10) {
            1 -> R.drawable.landing1
            2 -> R.drawable.landing2
            3 -> R.drawable.landing3
            4 -> R.drawable.landing4
            5 -> R.drawable.landing5
            6 -> R.drawable.landing6
            7 -> R.drawable.landing7
            8 -> R.drawable.landing8
            9 -> R.drawable.landing9
            else -> R.drawable.landing10
        }

        Picasso.with(holder.context)
            .load(id)
            .placeholder(R.drawable.ic_profile_default)
            .into(holder.pic)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_landing, parent, false)

        val viewHolder = ViewHolder(v)
        viewHolder.context = parent.context

        return viewHolder
    }

    // Practically endless list; the ten images repeat by position.
    override fun getItemCount(): Int {
        return Int.MAX_VALUE
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context? = null
        /**
         * This view is non-null, so an item layout without landingUser fails when the holder is
         * built rather than at bind time.
         */
        val pic: ImageView = itemView.findViewById<ImageView>(R.id.landingUser)
    }
}
