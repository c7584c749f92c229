/*
 * Measures a RelativeLayout as a square sized by its height.
 */
package com.belrotia.android.view.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout

class SquareHeightLayout(viewContext: Context, attrs: AttributeSet) : RelativeLayout(viewContext, attrs) {

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // The height spec is passed for both sides, so the width spec is discarded.
    super.onMeasure(heightMeasureSpec, heightMeasureSpec)
  }
}
