/*
 * A horizontal bar with two thumbs that select a range of whole numbers between the layout's
 * android:min and android:max (0 and 100 when absent). A touch drags the nearer thumb, and a thumb
 * never passes the other one. The listener hears onChanging while a thumb moves and onChanged when
 * it is let go. The selected part of the track and the thumbs use the theme's accent colour.
 */
package com.belrotia.android.util.range_seekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class SeekBarRangedView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnSeekBarRangedChangeListener {
        fun onChanged(view: SeekBarRangedView, minValue: Double, maxValue: Double)
        fun onChanging(view: SeekBarRangedView, minValue: Double, maxValue: Double)
    }

    private val rangeMin: Float
    private val rangeMax: Float
    private val accentColor: Int
    private val thumbRadius = 10 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var listener: OnSeekBarRangedChangeListener? = null
    private var draggingMin = false

    init {
        // obtainStyledAttributes needs the ids in ascending order: max, colorAccent, min.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.max, android.R.attr.colorAccent, android.R.attr.min))
        rangeMax = a.getInt(0, 100).toFloat()
        accentColor = a.getColor(1, Color.DKGRAY)
        rangeMin = a.getInt(2, 0).toFloat()
        a.recycle()
    }

    var selectedMinValue = rangeMin
        set(value) {
            field = value.coerceIn(rangeMin, selectedMaxValue)
            invalidate()
        }

    var selectedMaxValue = rangeMax
        set(value) {
            field = value.coerceIn(selectedMinValue, rangeMax)
            invalidate()
        }

    fun setOnSeekBarRangedChangeListener(listener: OnSeekBarRangedChangeListener) {
        this.listener = listener
    }

    private fun trackWidth() = width - paddingLeft - paddingRight - 2 * thumbRadius

    private fun toX(value: Float) = paddingLeft + thumbRadius + (value - rangeMin) / (rangeMax - rangeMin) * trackWidth()

    private fun toValue(x: Float) = Math.round(rangeMin + (x - paddingLeft - thumbRadius) / trackWidth() * (rangeMax - rangeMin)).toFloat()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
                resolveSize((4 * thumbRadius).toInt() + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val y = paddingTop + (height - paddingTop - paddingBottom) / 2f
        paint.strokeWidth = thumbRadius / 3
        paint.color = Color.LTGRAY
        canvas.drawLine(toX(rangeMin), y, toX(rangeMax), y, paint)
        paint.color = accentColor
        canvas.drawLine(toX(selectedMinValue), y, toX(selectedMaxValue), y, paint)
        canvas.drawCircle(toX(selectedMinValue), y, thumbRadius, paint)
        canvas.drawCircle(toX(selectedMaxValue), y, thumbRadius, paint)
    }

    /**
     * When both thumbs sit on the same spot, a touch left of them moves the min thumb and any other
     * touch the max thumb.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val toMin = Math.abs(event.x - toX(selectedMinValue))
                val toMax = Math.abs(event.x - toX(selectedMaxValue))
                draggingMin = toMin < toMax || (toMin == toMax && event.x < toX(selectedMinValue))
                parent?.requestDisallowInterceptTouchEvent(true)
                move(event.x)
            }
            MotionEvent.ACTION_MOVE -> move(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
                listener?.onChanged(this, selectedMinValue.toDouble(), selectedMaxValue.toDouble())
        }
        return true
    }

    private fun move(x: Float) {
        if (draggingMin) selectedMinValue = toValue(x) else selectedMaxValue = toValue(x)
        listener?.onChanging(this, selectedMinValue.toDouble(), selectedMaxValue.toDouble())
    }
}
