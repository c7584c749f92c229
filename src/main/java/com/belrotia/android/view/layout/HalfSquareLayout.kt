/*
 * Measures a RelativeLayout as a 2:1 box, ignoring the parent's height spec and taking half of the
 * offered width.
 */
package com.belrotia.android.view.layout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

class HalfSquareLayout(viewContext: Context, attrs: AttributeSet) : RelativeLayout(viewContext, attrs) {

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width: Int = View.MeasureSpec.getSize(widthMeasureSpec)
    // Integer division rounds down, so a width of 301 gives a height of 150.
    val height: Int = width / 2

    setMeasuredDimension(width, height)
    layoutParams?.height = height

    super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
  }
}
