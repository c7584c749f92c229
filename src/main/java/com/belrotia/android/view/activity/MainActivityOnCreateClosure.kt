/*
 * Tab selection listener that dims a tab's icon to half opacity when the tab is unselected and
 * restores full opacity when it is selected; reselecting a tab changes nothing.
 */
package com.belrotia.android.view.activity

import android.support.design.widget.TabLayout
import android.widget.ImageView
import com.belrotia.android.R

class MainActivityOnCreateClosure : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // Each step is null-safe, so a tab with no custom view or no tabIcon view is skipped.
        tab?.customView?.findViewById<ImageView>(R.id.tabIcon)?.alpha = 0.5f
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.customView?.findViewById<ImageView>(R.id.tabIcon)?.alpha = 1.0f
    }
}
