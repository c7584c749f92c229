/*
 * Keeps an age label in step with a ranged seek bar, both while dragging and on release. On each
 * change it shows the clear button and writes a label that compares the chosen ends with the
 * bounds held in minAge and maxAge.
 */
package com.belrotia.android.view.fragment

import android.annotation.SuppressLint
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belrotia.android.R
import com.belrotia.android.util.range_seekbar.SeekBarRangedView
import java.util.concurrent.atomic.AtomicReference

class AgeRangeListener internal constructor(private val fragment: NearbyFragment, private val clear: Button, private val minAge: AtomicReference<Double?>, private val maxAge: AtomicReference<Double?>, private val ageValue: TextView) : SeekBarRangedView.OnSeekBarRangedChangeListener {

  @SuppressLint("SetTextI18n")
  override fun onChanged(view: SeekBarRangedView, minValue: Double, maxValue: Double) {
    updateLayout(minValue, maxValue)
  }

  @SuppressLint("SetTextI18n")
  override fun onChanging(view: SeekBarRangedView, minValue: Double, maxValue: Double) {
    updateLayout(minValue, maxValue)
  }

  @SuppressLint("SetTextI18n")
  private fun updateLayout(minValue: Double, maxValue: Double) {
    clear.visibility = View.VISIBLE
    // Bounds are read on each call. With bounds 18 and 80, a range of 18..80 shows the any text,
    // 18..45 shows " < 45", 25..80 shows " > 25", and 25.7..45.2 shows "25 - 45", since toInt
    // truncates. A null bound never matches.
    ageValue.text = when {
      (minValue == minAge.get() && maxValue == maxAge.get()) -> fragment.resources.getText(R.string.txt_any)
      (minValue == minAge.get() && maxValue != maxAge.get()) -> " < " + maxValue.toInt()
      (minValue != minAge.get() && maxValue == maxAge.get()) -> " > " + minValue.toInt()
      else -> minValue.toInt().toString() + " - " + maxValue.toInt()
    }
  }
}
