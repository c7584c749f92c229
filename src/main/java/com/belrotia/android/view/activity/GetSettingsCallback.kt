/*
 * Receives the settings map from the server, attaches the two spinner listeners and copies the
 * push and location values into the activity.
 */
package com.belrotia.android.view.activity

import com.parse.FunctionCallback
import com.parse.ParseException
import java.util.HashMap

class GetSettingsCallback(val activity: SettingsActivity) : FunctionCallback<HashMap<String, Any>> {
    override fun done(response: HashMap<String, Any>?, e: ParseException?) {
        // Listeners are attached before the error check, so the spinners react to changes even
        // when loading failed.
        activity.hideLocation?.onItemSelectedListener = HideLocationListener(this)
        activity.pushNotification?.onItemSelectedListener = PushSettingListener(this)

        if (e == null) {
            activity.setPushSettings(response!!["pushSetting"] as String)
            // A missing hideLocation key counts as false.
            if (response["hideLocation"] == null) {
                activity.setLocationSetting(false)
            } else {
                activity.setLocationSetting(response["hideLocation"] as Boolean)
            }
        }
    }
}
