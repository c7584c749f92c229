/*
 * Sends the selected hide-location choice to the settings activity only when it differs from the
 * choice already stored there.
 */
package com.belrotia.android.view.activity

import android.view.View
import android.widget.AdapterView

class HideLocationListener(private val settings: GetSettingsCallback) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // Spinners also report a selection when first laid out, so this comparison stops an
        // unchanged value from triggering updateLocation.
        if (settings.activity.locationItem != position) {
            settings.activity.locationItem = position
            settings.activity.updateLocation(position)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
