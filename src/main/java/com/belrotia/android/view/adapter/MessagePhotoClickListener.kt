/*
 * Handles taps on a chat message's media. A message with a video file opens VideoMessageActivity
 * with the file's URL. Otherwise the photo opens in a full-screen, zoomable dialog loaded by
 * Picasso and closed by its back icon.
 */
package com.belrotia.android.view.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.alexvasilkov.gestures.views.GestureImageView
import com.parse.ParseFile
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.view.activity.VideoMessageActivity

/** {@link View.OnClickListener} that plays a video message or shows an enlarged photo. */
internal class MessagePhotoClickListener
(
    private val videoMessage: ParseFile?,
    private val holder: MessagingAdapter.ViewHolder,
    private val photoMessage: ParseFile
) : View.OnClickListener {

    override fun onClick(view: View) {

        // A non-null video takes priority, so the photo passed with a video message is never
        // enlarged.
        if (videoMessage != null) onVideoMessageClick()
        else onPhotoClick()
    }

    private fun onVideoMessageClick() {
        val intent = Intent(holder.context, VideoMessageActivity::class.java)
        intent.putExtra("url", videoMessage!!.url)
        holder.context!!.startActivity(intent)
    }

    private fun onPhotoClick() {
        val context = holder.photo!!.context
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.modal_bottomsheet_photo, null)

        val dialog = Dialog(
            context,
            R.style.DialogTheme
        )
        dialog.setContentView(layout)
        // Outside taps no longer close the dialog; the back icon dismisses it, and the back key
        // can still cancel it.
        dialog.setCanceledOnTouchOutside(false)

        val imageView = layout.findViewById<GestureImageView>(R.id.imgBigPhoto)
        imageView.controller.settings
            .setMaxZoom(6f)
            .doubleTapZoom = 3f
        // centerInside with resize(500, 500) fits the image inside 500 by 500 and keeps its shape,
        // e.g. a 2000x1000 photo loads as 500x250; the profile placeholder shows until the image
        // arrives.
        Picasso.with(context)
            .load(photoMessage.url)
            .centerInside()
            .resize(500, 500)
            .placeholder(R.drawable.ic_profile_default)
            .into(imageView)

        val ivBack = layout.findViewById<ImageView>(R.id.ivBack)
        ivBack.setOnClickListener(DialogDismissClickListener(dialog))
        dialog.show()
        // Only width and height change from the copied attributes, which makes the dialog full
        // screen.
        val wmlp = WindowManager.LayoutParams()
        val window = dialog.window
        wmlp.copyFrom(window.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = wmlp
    }
}
