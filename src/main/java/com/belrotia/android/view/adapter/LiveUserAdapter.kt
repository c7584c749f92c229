/*
 * Shows users in a RecyclerView grid of square cells, with each user held as a map read by the
 * keys "online", "thumbnail", "username" and "objectId". onCreateViewHolder inflates a cell and
 * keeps the parent's context in the holder. onBindViewHolder sizes the cell from the screen width,
 * shows or hides a pulsing online indicator, and loads the thumbnail with Picasso. A click either
 * opens a dialog, when the application's underReview() is true, or starts NewProfileActivity. add
 * appends rows, and because the list is read with !!, users must not be null at any call.
 */
package com.belrotia.android.view.adapter

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.parse.ParseFile
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.view.activity.NewProfileActivity
import com.belrotia.android.view.layout.SquareLayout

// Provide a suitable constructor (depends on the kind of dataset)
class LiveUserAdapter(var users: ArrayList<HashMap<*, *>>? = ArrayList()) : RecyclerView.Adapter<LiveUserAdapter.ViewHolder>() {



    /* Provide a reference to the views for each data item
        * Complex data items may need more than one view per item, and
        * you provide access to all the views for a data item in a view holder
        * */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val pic: ImageView = v.findViewById(R.id.profilePic)
        val indicator: ImageView = v.findViewById(R.id.imgOnlineIndicator)
        val name: TextView = v.findViewById(R.id.profileName)
        val container: SquareLayout = v.findViewById(R.id.container)

        /**
         * Set in onCreateViewHolder. onBindViewHolder skips binding while this is null, and the
         * click handlers rely on it with !!.
         */
        var context: Context? = null
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_live_user_grid, parent, false)
        val vh = ViewHolder(v)
        vh.context = parent.context
        return vh
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An early return leaves a recycled holder showing whatever it displayed before.
        if (holder.context == null || users!!.isEmpty()) {
            return
        }

        val user = users!![position]
        val screenWidth = getScreenwidthInPixels(holder.context!!)
        // The cast throws ClassCastException unless the RecyclerView uses a
        // StaggeredGridLayoutManager.
        val layoutParams = holder.container.layoutParams as StaggeredGridLayoutManager.LayoutParams
        // Each cell is one fifth of the display width and just as tall. For example, 1080 px gives
        // 216 x 216 cells.
        layoutParams.width = screenWidth / 5
        layoutParams.height = layoutParams.width

        // A missing or non-Boolean "online" value counts as offline.
        val online = user["online"] as? Boolean ?: false
        if (online) {
            holder.indicator.visibility = View.VISIBLE

            val animation = AnimationUtils.loadAnimation(holder.context, R.anim.anim_indicator)
            animation.repeatCount = Animation.INFINITE
            animation.repeatMode = Animation.REVERSE
            holder.indicator.startAnimation(animation)
        } else {
            // A recycled holder may still be running the pulse it started for an earlier online
            // user.
            holder.indicator.clearAnimation()
            holder.indicator.visibility = View.GONE
        }

        // Stays empty when there is no thumbnail, and is passed as is to NewProfileActivity.
        var url = ""
        if (user["thumbnail"] != null) {
            // This cast throws if "thumbnail" holds anything other than a ParseFile.
            url = (user["thumbnail"] as ParseFile).url
            Picasso.with(holder.context)
                    .load((user["thumbnail"] as ParseFile).url)
                    .fit()
                    .error(R.drawable.ic_profile_default)
                    .placeholder(R.drawable.ic_profile_default)
                    .into(holder.pic)
        } else {
            // Loading the default image explicitly replaces a previous user's picture in a
            // recycled view.
            Picasso.with(holder.context)
                    .load(R.drawable.ic_profile_default)
                    .fit()
                    .error(R.drawable.ic_profile_default)
                    .placeholder(R.drawable.ic_profile_default)
                    .into(holder.pic)
        }

        // Throws if "username" is missing or is not a String.
        holder.name.setText(user["username"] as String)

        holder.itemView.setOnClickListener {
            if (BelrotiaApplication.getInstance().underReview()) {
                showResubmitDialog(holder.context!!)
            } else {
                // Because of the !! below, a missing or non-String objectId throws
                // NullPointerException when the cell is clicked.
                val profileId = user["objectId"] as? String

                NewProfileActivity.startActivity(
                        holder.context!!,
                        profileId!!,
                        holder.pic,
                        url
                )
            }
        }
    }

    private fun showResubmitDialog(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_unreview, null)

        val dialog = Dialog(context)
        dialog.setContentView(layout)
        dialog.setCanceledOnTouchOutside(false)
        // The dialog can't be cancelled by back or an outside touch. The yes button is the only
        // way to dismiss it.
        dialog.setCancelable(false)
        // A transparent window background leaves only the inflated layout visible.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val yesButton = layout.findViewById<TextView>(R.id.yesButton)
        yesButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()

        // The width is changed after show(). Copying the current attributes first keeps their
        // other values while the dialog spans the full width.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window!!.attributes = lp
    }

    fun getScreenwidthInPixels(context: Context): Int {
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Reads the width of the default display from the system window service.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        // Throws NullPointerException if users has been set to null.
        return this.users!!.size
    }

    fun add(data: List<HashMap<String, Any>>) {
        val userCountBefore = this.users!!.size
        this.users!!.addAll(data)
        // Only the appended range is announced, starting at the old size. For example, 10 existing
        // users plus 5 new ones gives positions 10 to 14.
        notifyItemRangeInserted(userCountBefore, data.size)
    }
}
