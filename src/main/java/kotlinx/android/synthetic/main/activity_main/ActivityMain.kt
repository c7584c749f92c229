/*
 * Stands in for the Kotlin Android Extensions synthetic properties of layout activity_main
 * (the plugin is not part of this build): each view is looked up by id with findViewById.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.widget.FrameLayout
import com.belrotia.android.R

val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
val Activity.pagerTabs: TabLayout get() = findViewById(R.id.pagerTabs)
val Activity.contentFrame: FrameLayout get() = findViewById(R.id.contentFrame)
