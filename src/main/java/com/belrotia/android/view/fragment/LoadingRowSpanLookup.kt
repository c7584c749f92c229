package com.belrotia.android.view.fragment

import com.paginate.recycler.LoadingListItemSpanLookup

internal object NearbyFragmentSetUsersClosure : LoadingListItemSpanLookup {

    override fun getSpanSize(): Int = 3
}
