/*
 * Shows a list of ParseFile photos, each loaded through Picasso and tilted by a small random
 * angle, and reports taps by position to the supplied PhotoClickListener. Each holder carries the
 * context and listener handed to it in onCreateViewHolder.
 */
package com.belrotia.android.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.parse.ParseFile
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.util.PhotoClickListener

import java.util.Random

import kotlin.ranges.ClosedRange

class PhotoAdapter(
    private var photos: ArrayList<ParseFile>,
    private var listener: PhotoClickListener
) :
    RecyclerView.Adapter<PhotoAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Returns without loading anything when the holder has no context.
        if (holder.context == null) {
            return
        }
        Picasso.with(holder.context)
            .load(photos[position].url)
            .fit()
            .placeholder(R.drawable.ic_profile_default)
            .into(holder.imgView)

        // (0..10).random() evaluates Random().nextInt(10) + 0, giving 0 to 9 degrees, and it is
        // drawn again on every bind, so a rebound photo can change its tilt.
        holder.imgView.rotation = (0..10).random().toFloat()

        // Passes the position captured at bind time to the listener stored in the holder.
        holder.itemView.setOnClickListener {
            holder.listener?.onClick(position)
        }
    }

    // Random value from start (inclusive) to endInclusive (exclusive)
    fun ClosedRange<Int>.random() = Random().nextInt(endInclusive - start) + start

    override fun getItemCount(): Int {
        return photos.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_photo_rotate, parent, false)
        val holder = ViewHolder(v)
        holder.context = parent.context
        holder.listener = listener
        return holder
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
         val imgView = v.findViewById<ImageView>(R.id.imgPhoto)
         var context: Context? = null
         var listener: PhotoClickListener? = null
    }
}
