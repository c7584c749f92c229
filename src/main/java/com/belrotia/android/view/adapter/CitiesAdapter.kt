/*
 * Shows city names as tappable rows in a RecyclerView. onCreateViewHolder inflates the row and
 * gives each holder the parent's context and the adapter's click listener. onBindViewHolder reads
 * the "name" and "id" entries of the map at that position, shows the name, and passes the id to
 * the listener when the name is tapped.
 */
package com.belrotia.android.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.belrotia.android.R
import com.belrotia.android.util.CustomCityClickListener

class CitiesAdapter(
    var cities: List<Any>? = null,
    private var listener: CustomCityClickListener
) : RecyclerView.Adapter<CitiesAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A holder only gets its context in onCreateViewHolder; without one, binding stops and the
        // row keeps what it showed before.
        holder.context ?: return

        cities?.takeIf { it.isNotEmpty() }?.apply {
            // An item that is not a map, or has no string under the key, gives null here, and a
            // null name leaves the TextView empty.
            val cityName = (this[position] as? HashMap<String, Any?>)?.get("name") as? String
            val cityId = (this[position] as? HashMap<String, Any?>)?.get("id") as? String

            holder.cityName?.text = cityName
            holder.cityName?.setOnClickListener {
                holder.listener?.onClick(cityId!!)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so binding never runs.
        return cities?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_city, parent, false)

        val viewHolder = ViewHolder(v)
        viewHolder.context = parent.context
        viewHolder.listener = listener

        return viewHolder
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context? = null
        var listener: CustomCityClickListener? = null
        val cityName: TextView? = itemView.findViewById(R.id.cityName)
    }
}
