/*
 * Lists users who viewed or favorited the current user, binding each map entry to a thumbnail and
 * a sentence built from its username. The isFav flag picks which of two string templates every row
 * uses, and tapping a row opens NewProfileActivity for that entry's objectId. Each ViewHolder
 * keeps its parent's context, set in onCreateViewHolder, which binding and the click handler need.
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
import com.belrotia.android.view.activity.NewProfileActivity

class ProfileViewsAdapter(var users: List<Any>? = null, var isFav: Boolean = false): RecyclerView.Adapter<ProfileViewsAdapter.ViewHolder>(){


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Skips binding when there is no data or the holder never got its context.
        if(users == null || users!!.isEmpty() || holder.context == null)
            return

        // Each element must be a HashMap keyed by names such as thumbnail, username and objectId;
        // any other type fails this cast.
        val user = users?.get(position) as HashMap<String, Any?>

        var imageUrl = ""
        if(user["thumbnail"] != null){
            imageUrl = (user["thumbnail"] as ParseFile).url
            Picasso.with(holder.context).load( (user["thumbnail"] as ParseFile).url ).fit()
                .placeholder(R.drawable.ic_profile_default).into(holder.pic)
        } else {
            Picasso.with(holder.context).load(R.drawable.ic_profile_default).into(holder.pic)
        }
        if(isFav)
            holder.name.text = holder.context!!.getString(R.string.user_favorites_at_you, user["username"])
        else
            holder.name.text = holder.context!!.getString(R.string.user_viwed_at_you, user["username"])
        // The listener captures this user's map, so a recycled holder gets a new listener on every
        // bind.
        holder.itemView.setOnClickListener {
            NewProfileActivity.startActivity(holder.context!!, user["objectId"] as String, holder.pic, imageUrl)
        }
    }

    override fun getItemCount(): Int {
        return users?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wink, parent, false)
        val vh = ProfileViewsAdapter.ViewHolder(view)
        vh.context = parent.context
        return vh
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context? = null
        val pic = itemView.findViewById(R.id.profilePic) as ImageView
        val name = itemView.findViewById(R.id.winkText) as TextView
    }
}
