package com.belrotia.android.view.adapter

import android.view.View

/** {@link View.OnClickListener} that does nothing on click. */
internal object NoOpClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        // do nothing
    }
}
