/*
 * Callback for a click on a city, passing the city id as a string.
 */
package com.belrotia.android.util

interface CustomCityClickListener {
    fun onClick(cityId:String)
}
