/*
 * A Spinner that starts with nothing selected: after setAdapter, selectedItem is null and
 * selectedItemPosition is AdapterView.INVALID_POSITION until the user picks an entry or
 * setSelection is called with a position >= 0. While nothing is selected it shows its prompt as a
 * hint. setSelection(-1) clears the selection again.
 */
package com.belrotia.android.view

import android.content.Context
import android.support.v7.widget.AppCompatSpinner
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.SpinnerAdapter
import android.widget.TextView

class NoDefaultSpinner(context: Context, attrs: AttributeSet) : AppCompatSpinner(context, attrs) {

    override fun setAdapter(adapter: SpinnerAdapter?) {
        super.setAdapter(if (adapter == null) null else PromptAdapter(adapter))
        clearSelection()
    }

    override fun setSelection(position: Int) {
        if (position < 0) clearSelection() else super.setSelection(position)
    }

    /**
     * AbsSpinner always selects position 0 of a new adapter and offers no public way back to -1,
     * so the two package-private AdapterView setters are called directly.
     */
    private fun clearSelection() {
        for (name in arrayOf("setNextSelectedPositionInt", "setSelectedPositionInt")) {
            val setter = AdapterView::class.java.getDeclaredMethod(name, Int::class.javaPrimitiveType)
            setter.isAccessible = true
            setter.invoke(this, AdapterView.INVALID_POSITION)
        }
        requestLayout()
        invalidate()
    }

    /**
     * Spinner lays out the view for the selected position, so with nothing selected it asks for
     * position -1; that row is the first entry's view emptied and showing the prompt as its hint.
     */
    private inner class PromptAdapter(private val inner: SpinnerAdapter) : SpinnerAdapter by inner {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            if (position >= 0) return inner.getView(position, convertView, parent)
            val view = inner.getView(0, null, parent)
            if (view is TextView) {
                view.text = null
                view.hint = prompt
            }
            return view
        }
    }
}
