/*
 * The row that Paginate appends to the list while the next page loads: a centred spinning
 * progress bar. In a staggered grid the row spans every column.
 */
package com.belrotia.android.view.layout

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.paginate.recycler.LoadingListItemCreator

class CustomLoadingListItemCreator(private val recyclerView: RecyclerView?) : LoadingListItemCreator {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val row = FrameLayout(parent.context)
        val padding = (8 * parent.resources.displayMetrics.density).toInt()
        row.setPadding(padding, padding, padding, padding)
        row.addView(ProgressBar(parent.context), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return object : RecyclerView.ViewHolder(row) {}
    }

    /**
     * RecyclerView only fills in missing layout params after binding, so the row gets its layout
     * manager's params here, marked full-span in a staggered grid.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemView.layoutParams == null)
            holder.itemView.layoutParams = recyclerView?.layoutManager?.generateDefaultLayoutParams()
        (holder.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
    }
}
