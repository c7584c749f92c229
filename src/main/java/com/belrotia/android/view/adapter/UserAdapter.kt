/*
 * Shows a grid of users held by UserListPresenter, reading presenter.users directly for both the
 * count and each row, so the adapter keeps no list of its own. Binding makes an online indicator
 * pulse while the user is online, loads the thumbnail through Picasso with the default profile
 * drawable as placeholder and error image, and writes the username. A tap either opens
 * NewProfileActivity for that user or, when the application-level flag check returns true, shows a
 * modal dialog that only its yes button can close.
 */
package com.belrotia.android.view.adapter

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.RecyclerView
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
import com.belrotia.android.presentation.UserListPresenter
import com.belrotia.android.view.activity.NewProfileActivity

/**
 * Адаптер для списка пользователей
 */
class UserAdapter(private val presenter: UserListPresenter) : RecyclerView.Adapter<UserAdapter.ViewHolder>() {
    private var countUsersFree = 99

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(holder.context == null)
            return

        if(presenter.users.isEmpty())
            return

        val user = presenter.users[position]

        if(user["online"] == true){
            holder.indicator.visibility = View.VISIBLE
            val anim = AnimationUtils.loadAnimation(holder.context, R.anim.anim_indicator)
            // The animation fades back and forth without end until it is cleared.
            anim.repeatCount = Animation.INFINITE
            anim.repeatMode = Animation.REVERSE
            holder.indicator.startAnimation(anim)
        }else {
            // Needed because holders are recycled: a holder that last showed an online user would
            // otherwise keep animating for an offline one.
            holder.indicator.clearAnimation()
            holder.indicator.visibility = View.GONE
        }

        var imageUrl = ""
        if(user["thumbnail"] != null){
            imageUrl = (user["thumbnail"] as ParseFile).url
            Picasso.with(holder.context).load( (user["thumbnail"] as ParseFile).url ).fit()
                .error(R.drawable.ic_profile_default).placeholder(R.drawable.ic_profile_default).into(holder.pic)
        }else{
            Picasso.with(holder.context).load( R.drawable.ic_profile_default ).fit()
                .error(R.drawable.ic_profile_default).placeholder(R.drawable.ic_profile_default).into(holder.pic)
        }
        // A missing or non-String username throws here.
        holder.name.text = user["username"] as String
        holder.itemView.setOnClickListener {
            if(BelrotiaApplication.instance.underReview())
                showResubmitDialog(holder.context!!)
            else
                NewProfileActivity.startActivity(holder.context!!, (user["objectId"] as? String)!!, holder.pic, imageUrl)
        }
    }

    private fun showResubmitDialog(ctx: Context){
        val layoutInflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val viewToInflate = layoutInflater.inflate(R.layout.dialog_unreview, null)
        val dialog  = Dialog(ctx)
        dialog.setContentView(viewToInflate)
        // Back presses and outside touches are both ignored, so the yes button is the only way to
        // close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val yesButton = viewToInflate.findViewById<TextView>(R.id.yesButton)
        yesButton.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // Copies the shown window's attributes and changes only the width, so the dialog fills the
        // screen width.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window?.attributes = lp
    }

    override fun getItemCount(): Int {
        return presenter.users.size
    }

    /**
     * Exposes the same presenter list that the adapter binds from.
     */
    fun getItemsData(): List<HashMap<String, Any>> {
        return presenter.users
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_user_grid, parent, false)
        val vh = ViewHolder(view)
        // Binding returns early if this context is missing.
        vh.context = parent.context
        return vh
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context? = null
        val pic = itemView.findViewById(R.id.profilePic) as ImageView
        val indicator = itemView.findViewById(R.id.imgOnlineIndicator) as ImageView
        val name = itemView.findViewById(R.id.profileName) as TextView
    }
}
