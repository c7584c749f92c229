/*
 * Feeds a staggered grid of nearby users topped by one full-width header row that holds a
 * horizontal list of live users. Adapter position 0 is always the header, and any position p of 1
 * or more shows usersNearby[p - 1], so the item count, the insert notifications and the free-user
 * limit all carry a one-row offset. When the application's loadAd() is true, rows at or beyond
 * freeUsersCount are covered by a blur view, and tapping them sends a local broadcast instead of
 * opening a profile. underReview() overrides both paths with a blocking dialog, and both row
 * layouts share one ViewHolder type.
 */
package com.belrotia.android.view.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v4.content.LocalBroadcastManager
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
import android.widget.LinearLayout
import android.widget.TextView

import com.parse.ParseFile
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.util.RealtimeBlurView
import com.belrotia.android.view.activity.NewProfileActivity

/**
 * Both lists must be non-null when the adapter is used, since counting and binding dereference
 * them with !!.
 */
class NearbyUserAdapter(
    var usersNearby: ArrayList<HashMap<String, Any>>? = arrayListOf(),
    var usersLive: ArrayList<HashMap<*, *>>? = arrayListOf()
) : RecyclerView.Adapter<NearbyUserAdapter.ViewHolder>() {

    /**
     * getItemViewType returns these, and onCreateViewHolder uses them to choose between the header
     * layout and the grid cell layout.
     */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_CONTENT = 1
    }

    /**
     * This is a position limit, not an index: addFreeUsersCount stores count + 1 so it lines up
     * with positions shifted by the header. It stays 0 until set, which blurs every row while ads
     * are on.
     */
    private var freeUsersCount = 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Skips binding when the holder has no context, or when a content position is requested
        // while there are no nearby users to index.
        if (holder.context == null || (position > 0 && usersNearby!!.isEmpty())) {
            return
        }

        val lp = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
        if (position == 0) {
            // Header row spans all columns and hosts the horizontal list of live users
            lp.isFullSpan = true
            // Integer math: a 1080-pixel screen gives 1080 / 5 * 2 = 432, and the container then
            // gets 432 + 20 plus the size_titles dimension as its height.
            val size = getScreenwidthInPixels(holder.context!!) / 5 * 2
            val containerLp = holder.container.layoutParams as StaggeredGridLayoutManager.LayoutParams
            containerLp.height = size + 20 + holder.context!!.resources.getDimensionPixelSize(R.dimen.size_titles)
            // With no live users the header keeps its computed height, but no adapter is attached
            // to its inner list.
            if (usersLive!!.size > 0) {
                holder.recycler?.setHasFixedSize(true)
                // The inner list uses two rows that scroll horizontally, and a new LiveUserAdapter
                // is built from the current usersLive on every header bind.
                holder.recycler?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
                holder.recycler.adapter = LiveUserAdapter(usersLive)
                holder.recycler.adapter.notifyDataSetChanged()
            }
        } else {
            lp.isFullSpan = false

            // Blur visibility changes only while loadAd() is true; with freeUsersCount 4,
            // positions 1 to 3 stay clear and position 4 onward is blurred.
            if (BelrotiaApplication.getInstance().loadAd()) {
                if (position < freeUsersCount) {
                    holder.blurView.visibility = View.GONE
                } else {
                    holder.blurView.visibility = View.VISIBLE
                }
            }

            // Subtracts one to skip the header row.
            val user = usersNearby!![position - 1]
            // Only a Boolean true counts as online, so a missing key or any other value hides the
            // indicator.
            if (user["online"] == true) {
                holder.indicator.visibility = View.VISIBLE
                val anim = AnimationUtils.loadAnimation(holder.context, R.anim.anim_indicator)
                anim.repeatCount = Animation.INFINITE
                anim.repeatMode = Animation.REVERSE
                holder.indicator.startAnimation(anim)
            } else {
                // Holders are recycled, so an earlier bind may have started the endlessly
                // repeating pulse, which must be stopped here.
                holder.indicator.clearAnimation()
                holder.indicator.visibility = View.GONE
            }

            // Stays empty when there is no thumbnail, and is passed to NewProfileActivity either
            // way.
            var photoUrl = ""
            if (user["thumbnail"] != null) {
                photoUrl = (user["thumbnail"] as ParseFile).url
                Picasso.with(holder.context)
                    .load((user["thumbnail"] as ParseFile).url)
                    .fit()
                    .error(R.drawable.ic_profile_default)
                    .placeholder(R.drawable.ic_profile_default)
                    .into(holder.pic)
            } else {
                Picasso.with(holder.context)
                    .load(R.drawable.ic_profile_default)
                    .fit()
                    .error(R.drawable.ic_profile_default)
                    .placeholder(R.drawable.ic_profile_default)
                    .into(holder.pic)
            }

            // The cast throws if username is missing or is not a String.
            holder.name.text = user["username"] as String

            // The listener captures this bind's position and user, and repeats the same free-user
            // test that decided the blur.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Review mode takes priority: no profile opens and no broadcast is sent, only
                    // the dialog appears.
                    if (BelrotiaApplication.getInstance().underReview()) {
                        showResubmitDialog(holder.context!!)
                    } else {
                        if (BelrotiaApplication.getInstance().loadAd()) {
                            if (position < freeUsersCount) {
                                NewProfileActivity.startActivity(
                                    holder.context!!,
                                    (user["objectId"] as? String)!!,
                                    holder.pic,
                                    photoUrl
                                )
                            } else {
                                // Locked rows send the BROADCAST_DEFAULT_SHOW_PREMIUM local
                                // broadcast instead of opening a profile, and any exception thrown
                                // while sending it is swallowed.
                                try {
                                    LocalBroadcastManager.getInstance(holder.context!!).sendBroadcast(
                                        Intent("BROADCAST_DEFAULT_SHOW_PREMIUM")
                                    )
                                } catch (ex: Exception) {
                                    // broadcast failures are ignored
                                }
                            }
                        } else {
                            NewProfileActivity.startActivity(
                                holder.context!!, (user["objectId"] as? String)!!,
                                holder.pic, photoUrl
                            )
                        }
                    }
                }
            })
        }
    }

    /**
     * Builds a transparent-backed dialog that neither the back key nor an outside touch can
     * dismiss, so only yesButton closes it. Its width is stretched to match the parent by
     * rewriting the window attributes after show().
     */
    private fun showResubmitDialog(context: Context) {
        val li = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = li.inflate(R.layout.dialog_unreview, null)

        val dialog = Dialog(context)
        dialog.setContentView(layout)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val yesButton = layout.findViewById<TextView>(R.id.yesButton)
        yesButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()

        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        lp.copyFrom(window.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = lp
    }

    /**
     * Reads the default display's full width in pixels through WindowManager metrics.
     */
    fun getScreenwidthInPixels(context: Context): Int {
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }


    /**
     * Appends at the end and notifies from the old size + 1 because of the header; with 5 users
     * and 3 added, positions 6 to 8 are announced as inserted.
     */
    fun add(data: List<HashMap<String, Any>>) {
        val index = usersNearby?.size
        usersNearby?.addAll(data)
        notifyItemRangeInserted(index!! + 1, data.size)
    }

    /**
     * Replaces the live list rather than appending to it, then refreshes everything so the header
     * rebuilds its inner adapter.
     */
    fun addLive(data: List<HashMap<String, Any>>) {
        usersLive?.clear()
        usersLive?.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * With count 3 this stores 4, so the first three users, at positions 1 to 3, are free.
     */
    fun addFreeUsersCount(count: Int) {
        freeUsersCount = count + 1
    }

    /**
     * Returns the shifted limit, not the count that was passed to addFreeUsersCount.
     */
    fun getFreeUserCount() = freeUsersCount

    /**
     * Adds one row for the header, so the count is at least 1 even when both lists are empty.
     */
    override fun getItemCount(): Int = usersNearby!!.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = when (viewType) {
            TYPE_HEADER -> R.layout.item_layout_live
            else -> R.layout.item_user_grid
        }
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val holder = ViewHolder(v)
        holder.context = parent.context
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_HEADER else TYPE_CONTENT
    }

    /**
     * Serves both layouts, so any field whose id is absent from the inflated layout holds null.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val pic = v.findViewById<ImageView>(R.id.profilePic)
        val recycler = v.findViewById<RecyclerView>(R.id.rv_live)
        val container = v.findViewById<LinearLayout>(R.id.container)
        val indicator = v.findViewById<ImageView>(R.id.imgOnlineIndicator)
        val name = v.findViewById<TextView>(R.id.profileName)
        val blurView = v.findViewById<RealtimeBlurView>(R.id.blurview)
        /**
         * Set once from the parent in onCreateViewHolder, and onBindViewHolder returns early while
         * it is null.
         */
        var context: Context? = null
    }
}
