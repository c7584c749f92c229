/*
 * An overlay that shows a blurred copy of what is drawn behind it, under a light veil. Before each
 * frame it draws the window's root view, scaled down, into a small bitmap (every blur view skips
 * itself meanwhile), box-blurs that bitmap and draws it stretched over its own bounds. The blur
 * radius is in pixels and defaults to 10 dp.
 */
package com.belrotia.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver

class RealtimeBlurView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var blurRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
    private var bitmap: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        capture()
        true
    }

    fun setBlurRadius(radius: Float) {
        if (blurRadius != radius) {
            blurRadius = radius
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        bitmap = null
        super.onDetachedFromWindow()
    }

    /**
     * Larger radii are reached by scaling down further, so the blur itself never averages more
     * than MAX_RADIUS pixels to each side.
     */
    private fun capture() {
        if (!isShown || width == 0 || height == 0 || blurRadius <= 0f) return
        val scale = Math.max(DOWNSAMPLE, blurRadius / MAX_RADIUS)
        val w = Math.max(1, (width / scale).toInt())
        val h = Math.max(1, (height / scale).toInt())
        var b = bitmap
        if (b == null || b.width != w || b.height != h) {
            b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap = b
            invalidate()
        }
        b.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(b)
        val self = IntArray(2)
        val root = IntArray(2)
        getLocationInWindow(self)
        rootView.getLocationInWindow(root)
        canvas.scale(w.toFloat() / width, h.toFloat() / height)
        canvas.translate((root[0] - self[0]).toFloat(), (root[1] - self[1]).toFloat())
        rendering++
        try {
            rootView.draw(canvas)
        } finally {
            rendering--
        }
        blur(b, Math.max(1, Math.round(blurRadius / scale)))
    }

    override fun draw(canvas: Canvas) {
        if (rendering == 0) super.draw(canvas)
    }

    override fun onDraw(canvas: Canvas) {
        bitmap?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), paint) }
        canvas.drawColor(OVERLAY_COLOR)
    }

    private fun blur(b: Bitmap, radius: Int) {
        val w = b.width
        val h = b.height
        val pixels = IntArray(w * h)
        val rows = IntArray(w * h)
        b.getPixels(pixels, 0, w, 0, 0, w, h)
        boxBlur(pixels, rows, w, h, radius, 1, w)
        boxBlur(rows, pixels, h, w, radius, w, 1)
        b.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    /**
     * Averages every pixel with its neighbours up to radius away along lines of the given length;
     * step is the index distance between pixels of a line and stride the one between lines.
     */
    private fun boxBlur(src: IntArray, dst: IntArray, length: Int, lines: Int, radius: Int, step: Int, stride: Int) {
        val sum = IntArray(4)
        for (line in 0 until lines) {
            val start = line * stride
            sum.fill(0)
            for (i in 0 until Math.min(radius, length)) add(sum, src[start + i * step], 1)
            for (i in 0 until length) {
                if (i + radius < length) add(sum, src[start + (i + radius) * step], 1)
                if (i - radius - 1 >= 0) add(sum, src[start + (i - radius - 1) * step], -1)
                val n = Math.min(length - 1, i + radius) - Math.max(0, i - radius) + 1
                dst[start + i * step] = Color.argb(sum[0] / n, sum[1] / n, sum[2] / n, sum[3] / n)
            }
        }
    }

    private fun add(sum: IntArray, color: Int, sign: Int) {
        sum[0] += sign * (color ushr 24)
        sum[1] += sign * (color shr 16 and 0xff)
        sum[2] += sign * (color shr 8 and 0xff)
        sum[3] += sign * (color and 0xff)
    }

    companion object {
        private const val DOWNSAMPLE = 4f
        private const val MAX_RADIUS = 25f
        private val OVERLAY_COLOR = Color.argb(64, 255, 255, 255)
        /**
         * Above zero while a blur view draws the window for its capture.
         */
        private var rendering = 0
    }
}
