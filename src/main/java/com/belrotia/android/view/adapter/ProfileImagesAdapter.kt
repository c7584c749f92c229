/*
 * Shows the photo list in reverse order, one zoomable GestureImageView page per ParseFile, with
 * each image loaded by Picasso from the file's URL.
 */
package com.belrotia.android.view.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import com.alexvasilkov.gestures.views.GestureImageView
import com.parse.ParseFile
import com.squareup.picasso.Picasso
import com.belrotia.android.R

/**
 * Pager для показа фото пользователей
 */
class ProfileImagesAdapter(var photos: ArrayList<ParseFile>? =  ArrayList()): PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount(): Int {
        // Throws if photos has been set to null.
        return photos!!.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val context = container.context
        // Reverses the order: with three photos, position 0 reads index 2 and position 2 reads
        // index 0.
        val item: ParseFile? = photos?.get(getCount() - position - 1)

        val page = View.inflate(context, R.layout.pager_item_photo, null)
        val photo = page.findViewById(R.id.imgPhoto) as GestureImageView
        val controller = photo.controller
        val settings = controller.settings
        // Caps zoom at six times, and a double tap zooms to three times.
        settings.setMaxZoom(6f).doubleTapZoom = 3f
        container.addView(page)
        // Scaled to fit within 500 by 500 pixels, with the default profile drawable shown until it
        // loads.
        Picasso.with(context).load( item?.url ).centerInside().resize(500, 500).placeholder(R.drawable.ic_profile_default).into(photo)

        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View?)
    }

    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }
}
