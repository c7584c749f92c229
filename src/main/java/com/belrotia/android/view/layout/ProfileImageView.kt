package com.belrotia.android.view.layout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.widget.ImageView

class ProfileImageView(context: Context, attrs: AttributeSet) : ImageView(context, attrs) {
  private var path: Path = Path()
  // read at draw time; the view has no size yet while it is being constructed
  private val radiusX: Float get() = width.toFloat() / 2f
  private val radiusY: Float get() = height.toFloat() / 2f
  override fun onDraw(canvas: Canvas) {
    path.reset()
    path.addCircle(radiusX, radiusY, radiusX, Path.Direction.CW)
    canvas.clipPath(path)
    super.onDraw(canvas)
  }
}
