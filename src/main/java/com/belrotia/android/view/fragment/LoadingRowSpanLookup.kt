/*
 * Makes Paginate's loading row take three spans of the grid.
 */
package com.belrotia.android.view.fragment

import com.paginate.recycler.LoadingListItemSpanLookup

internal object LoadingRowSpanLookup : LoadingListItemSpanLookup {

    override fun getSpanSize(): Int = 3
}
