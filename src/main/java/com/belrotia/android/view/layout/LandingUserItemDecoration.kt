/*
 * Clears the top and bottom margins of each RecyclerView item view while keeping the default item
 * offsets.
 */
package com.belrotia.android.view.layout

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View

class LandingUserItemDecoration : RecyclerView.ItemDecoration() {

  override fun getItemOffsets(outRect: Rect?, view: View?, parent: RecyclerView?, state: RecyclerView.State?) {
    // Items whose params are not StaggeredGridLayoutManager.LayoutParams keep their margins.
    super.getItemOffsets(outRect, view, parent, state)
    (view?.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.topMargin = 0
    (view?.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.bottomMargin = 0
  }
}
