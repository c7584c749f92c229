/*
 * Builds a fixed four-page pager of premium feature cards: each page inflates item_premium, takes
 * its title and description from two string arrays by page index, and picks an icon by the same
 * index before tinting it one colour. Each page object is the inflated view itself, so
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.belrotia.android.view.adapter

import android.content.Context
import android.graphics.Color
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belrotia.android.R

class PremiumAdapter: PagerAdapter(){
    override fun getCount(): Int {
        // Fixed count, so both string arrays need at least four entries or instantiateItem throws
        // on the index.
        return 4
    }

    override fun getItemPosition(obj: Any): Int {
        // Makes any notifyDataSetChanged call rebuild every page.
        return POSITION_NONE
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = layoutInflater.inflate(R.layout.item_premium, null)
        val icon = layout.findViewById(R.id.imgType) as ImageView?
        val title = layout.findViewById(R.id.tvType) as TextView
        val desc = layout.findViewById(R.id.tvDesc) as TextView

        title.text = container.context.resources.getStringArray(R.array.premium_titles)[position]
        desc.text = container.context.resources.getStringArray(R.array.premium_desc)[position]

        icon?.setImageResource(when(position){
            0 -> {
                R.drawable.ic_video_camera_blue
            }1 -> {
                R.mipmap.icon_blue_people
            }2 -> {
                R.mipmap.icon_blue_video
            }3 -> {
                R.mipmap.ic_no_ads
            } else -> {
                0
            }
        })

        // The tint replaces the icon's own colours on all four pages.
        icon?.setColorFilter(Color.parseColor("#52b4ab"))


        container.addView(layout)
        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View?)

    }

}
