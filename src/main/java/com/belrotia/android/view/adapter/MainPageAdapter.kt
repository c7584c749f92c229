package com.belrotia.android.view.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.belrotia.android.R
import com.belrotia.android.view.fragment.FavoritesFragment
import com.belrotia.android.view.fragment.MessagesFragment
import com.belrotia.android.view.fragment.NearbyFragment

class MainPageAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    companion object {
        val PAGE_FAVORITES = 0

        /**
         * One fragment of each page's class; getItem returns a new instance of that class, so a
         * new MainActivity never reuses another one's fragments.
         */
        val PAGES = arrayOf<Fragment>(FavoritesFragment(),NearbyFragment(), MessagesFragment())
        /**
         * The index order matches PAGES: favorites, nearby, messages.
         */
        val ICONS = arrayOf(R.drawable.ic_heart, R.drawable.ic_logo_simple, R.drawable.ic_chat)

        val NUM_PAGES = PAGES.size

        /**
         * Index 1 (NearbyFragment) and index 2 (MessagesFragment) within PAGES.
         */
        var PAGE_MAIN = 1
            private set
        var PAGE_CHAT = 2
            private set
    }

    override fun getItem(position: Int): Fragment {
        return PAGES[position].javaClass.newInstance()
    }

    override fun getCount(): Int {
        return NUM_PAGES
    }
}
