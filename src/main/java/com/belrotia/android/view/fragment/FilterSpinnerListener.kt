/*
 * Shows the clear button once any spinner item is selected; clearing the selection leaves the
 * button as it is.
 */
package com.belrotia.android.view.fragment

import android.view.View
import android.widget.AdapterView
import android.widget.Button

class FilterSpinnerListener internal constructor(private val clear: Button) : AdapterView.OnItemSelectedListener {

  override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
    clear.visibility = View.VISIBLE
  }

  override fun onNothingSelected(parent: AdapterView<*>) {}
}
