/*
 * Opens a chat message's location in an external map app by sending a geo: view intent with the
 * point's latitude and longitude. If that intent cannot be started, it shows a short toast
 * instead.
 */
package com.belrotia.android.view.adapter

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.parse.ParseGeoPoint
import com.belrotia.android.R

/** {@link View.OnClickListener} that opens external map application to show location. */
internal class MessageLocationClickListener
(
    private val locationMessage: ParseGeoPoint,
    private val holder: MessagingAdapter.ViewHolder,
) : View.OnClickListener {

    override fun onClick(view: View) {


        val latitude = locationMessage.latitude
        val longitude = locationMessage.longitude
        try {
            val mapIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude()")
            )
            // With no app for the intent, startActivity throws ActivityNotFoundException, and a
            // missing location view throws on !!; the catch turns either case into the toast.
            holder.location!!.context.startActivity(mapIntent)

        } catch (exception: Exception) {
            Toast.makeText(
                holder.context,
                holder.context!!.getString(R.string.toast_location_cant_open),
                Toast.LENGTH_SHORT
            ).show()
        }

    }
}
