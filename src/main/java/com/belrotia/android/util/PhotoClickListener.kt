/*
 * Callback for a click on a photo, identified by its list position.
 */
package com.belrotia.android.util

interface PhotoClickListener {
    fun onClick(position: Int)
}
