/*
 * Shows a list of message maps in a RecyclerView, giving each row a "self" or "other" layout
 * depending on whether the message's user has the current user's username. onCreateViewHolder
 * inflates the layout for the row's view type and stores the parent context on the holder;
 * onBindViewHolder binds nothing until that context is set. Binding fills in the text, the time, a
 * day header, an optional photo and location, and click listeners. Long-pressing any part of a row
 * flips isDelete for the whole list, which shows checkboxes on self rows; each checkbox's state is
 * kept in its message map under "isSelected".
 */
package com.belrotia.android.view.adapter

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.ParseImageView
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.view.activity.ThreadActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

/**
 * Each entry in messages is a map read by string keys: "user", "text", "photo", "video",
 * "location", "createdAt" and "isSelected". isDelete is shared by every row and is flipped by the
 * long-press listener built in onBindViewHolder.
 */
class MessagingAdapter(

    var messages:           ArrayList<HashMap<*, *>>? = ArrayList(),
    var isDelete:           Boolean = false

) : RecyclerView.Adapter<MessagingAdapter.ViewHolder>() {

    companion object {

        /**
         * getItemViewType returns one of these two codes, and onCreateViewHolder uses it to choose
         * the row layout.
         */
        const val TYPE_SELF                   =  0
        const val TYPE_OTHER                  =  1
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set by onCreateViewHolder; while it is null, onBindViewHolder leaves the row unbound.
         */
        var context:                Context? = null
        val pic:                    ImageView?
        val checkDelete:            CheckBox?
        val lContainer:             ConstraintLayout?
        val photo:                  ParseImageView?
        val location:               ImageView?
        val message:                TextView?
        val lDelete:                RelativeLayout?
        val dateMessage:            TextView?
        val dateDayMessage:         TextView?
        val containerPhoto:         RelativeLayout?

        init {
            // Both row layouts use this holder. Any id missing from the inflated layout leaves its
            // field null, and the ?. calls further down skip it.
            pic             = itemView.findViewById(R.id.messageUserPic)
            checkDelete     = itemView.findViewById(R.id.checkDelete)
            lContainer      = itemView.findViewById(R.id.lContainer)
            photo           = itemView.findViewById(R.id.imgPhoto)
            location        = itemView.findViewById(R.id.imgLocation)
            message         = itemView.findViewById(R.id.messageText)
            lDelete         = itemView.findViewById(R.id.lDelete)
            dateMessage     = itemView.findViewById(R.id.tvDateMsg)
            dateDayMessage  = itemView.findViewById(R.id.tvDateDay)
            containerPhoto  = itemView.findViewById(R.id.containerPhoto)

        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if(holder.context != null) {

            if(this.messages != null) {

                if (this.messages!!.isNotEmpty()) {

                    val message             = this.messages!![position] as? HashMap<*, *>

                    val user                = message?.get("user") as? HashMap<*, *>
                    val text: String?       = message?.get("text") as? String
                    val photo: ParseFile?    = message?.get("photo") as? ParseFile
                    val video: ParseFile?    = message?.get("video") as? ParseFile
                    val location = message?.get("location") as? ParseGeoPoint
                    val date = message?.get("createdAt") as? Date

                    val isSelected    = message?.get("isSelected") as? Boolean

                    // The delete controls appear only on rows owned by the current user, and only
                    // while delete mode is on; every other row hides them.
                    if(isDelete && getItemViewType(position) == TYPE_SELF){

                        holder.checkDelete?.visibility = View.VISIBLE
                        holder.lDelete?.visibility     = View.VISIBLE
                        // The listener is cleared before isChecked is restored. Otherwise a
                        // recycled holder's old listener, still tied to an earlier position, would
                        // write the restored value into the wrong message map.
                        holder.checkDelete?.setOnCheckedChangeListener(null)
                        holder.checkDelete?.isChecked  = isSelected?:false

                    }else{
                        holder.checkDelete?.visibility = View.GONE
                        holder.lDelete?.visibility     = View.GONE
                    }

                    // Shared with the profile picture click listener
                    val userUrl = AtomicReference<String?>("")

                    // With no thumbnail, userUrl stays "" and Picasso is not called, so the pic
                    // view is left as it is.
                    val profilePic  = user?.get("thumbnail") as ParseFile?

                    if (profilePic != null) {

                        userUrl.set(profilePic.url!!)

                        Picasso.with(holder.context)
                            .load(userUrl.get())
                            .fit()
                            .placeholder(R.drawable.ic_profile_default)
                            .into(holder.pic)
                    }

                    holder.message?.text = text

                    // A 24-hour time of 15:05 is shown as "03:05 PM".
                    val sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)

                    holder.dateMessage?.text = sdf.format(date)

                    // Gives text such as "Tue, Mar 5". This string is also what the day-header
                    // check compares.
                    val dayFormat = SimpleDateFormat("EEE, MMM d", Locale.ENGLISH)

                    val dateDay = dayFormat.format(date)
                    holder.dateDayMessage?.text = dateDay

                    // The first row always shows its day header. Every other row compares its day
                    // text with the previous message's: if both read "Tue, Mar 5", the header is
                    // hidden, so only the first message of each day shows it.
                    if(position == 0){
                        holder.dateDayMessage?.visibility = View.VISIBLE
                    }else{
                        val previousMsg = this.messages!![position-1] as? HashMap<*, *>
                        val previousDate = previousMsg?.get("createdAt") as? Date
                        val previousDateDay = dayFormat.format(previousDate)

                        if (dateDay == previousDateDay)
                            holder.dateDayMessage?.visibility = View.GONE
                        else
                            holder.dateDayMessage?.visibility = View.VISIBLE
                    }

                    // The click listener is given the video file along with the photo; a message
                    // with a video but no photo shows no media container.
                    if (photo != null) {
                        holder.photo?.setParseFile(photo)
                        holder.photo?.loadInBackground()

                        holder.containerPhoto?.visibility = View.VISIBLE

                        holder.photo?.setOnClickListener(MessagePhotoClickListener(video, holder, photo))


                    } else {
                        holder.containerPhoto?.visibility = View.GONE
                    }

                    if (location != null) {

                        holder.location?.visibility = View.VISIBLE
                        holder.location?.setOnClickListener(MessageLocationClickListener(location, holder))

                    } else {

                        holder.location?.visibility = View.GONE
                        // Putting NoOpClickListener in place stops a recycled holder from keeping
                        // the location listener of a row it showed before.
                        holder.location?.setOnClickListener(NoOpClickListener)
                    }

                    holder.pic?.setOnClickListener(MessageUserPicClickListener(holder, user, userUrl))

                    // A single listener is attached to all five views below. It flips delete mode
                    // for every row, rebinds them all through notifyDataSetChanged, and has the
                    // hosting ThreadActivity show or hide its delete control. It casts
                    // holder.context, so the list must be hosted by that activity.
                    val onLongClick = object: View.OnLongClickListener{

                        override fun onLongClick(v: View?): Boolean {

                            this@MessagingAdapter.isDelete = !isDelete
                            this@MessagingAdapter.notifyDataSetChanged()

                            (holder.context as ThreadActivity).showDelete(if (isDelete) View.VISIBLE else View.GONE)
                            return true
                        }
                    }

                    // The position captured at bind time is used to store the checked state in
                    // that message map. The next bind reads it back as isSelected.
                    holder.checkDelete?.setOnCheckedChangeListener { _, isChecked ->

                        val message = this@MessagingAdapter.messages!![position] as? HashMap<*, *>
                        @Suppress("UNCHECKED_CAST")
                        (message!! as HashMap<Any?, Any?>)["isSelected"] = isChecked
                    }

                    holder.location?.setOnLongClickListener(onLongClick)
                    holder.photo?.setOnLongClickListener(onLongClick)
                    holder.message?.setOnLongClickListener(onLongClick)
                    holder.pic?.setOnLongClickListener(onLongClick)
                    holder.lContainer?.setOnLongClickListener(onLongClick)

                    // Tapping the delete area on a self row flips the checkbox, and the checkbox
                    // listener above then records the new state.
                    holder.lDelete?.setOnClickListener {
                        if(getItemViewType(position) == TYPE_SELF){
                            holder.checkDelete?.isChecked = !(holder.checkDelete?.isChecked as Boolean)
                        }
                    }
                }
            }
        }
    }

    /**
     * A null list counts as zero rows.
     */
    override fun getItemCount() = this.messages?.size?:0

    override fun getItemViewType(position: Int): Int {

        val message = this.messages!![position] as? HashMap<*, *>

        val user    = message?.get("user") as? HashMap<*, *>
        // The usernames are compared as nullable values. A message with no user, shown while there
        // is no current user, compares null with null and so counts as TYPE_SELF.
        return if(user?.get("username") != BelrotiaApplication.getCurrentUser()?.username) {

            TYPE_OTHER
        }else {

            TYPE_SELF
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val id: Int

        // Any code other than TYPE_SELF gets the "other" layout.
        when(viewType){

            TYPE_SELF -> id = R.layout.item_message_self
            else    -> id = R.layout.item_message_other
        }

        val view            = LayoutInflater.from(parent.context)
            .inflate(id, parent, false)

        val viewHolder      = MessagingAdapter.ViewHolder(view)
        // onBindViewHolder needs this context before it binds anything, and the long-press
        // listener needs it to reach ThreadActivity.
        viewHolder.context  = parent.context

        return viewHolder
    }
}
