/*
 * Sends the selected push-notification choice to the settings activity only when it differs from
 * the stored one.
 */
package com.belrotia.android.view.activity

import android.view.View
import android.widget.AdapterView

class PushSettingListener(private val settings: GetSettingsCallback) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The stored pushItem filters out repeat or initial selections, so updatePushSetting runs
        // only on a real change.
        if (settings.activity.pushItem != position) {
            settings.activity.pushItem = position
            settings.activity.updatePushSetting(position)
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }
}
