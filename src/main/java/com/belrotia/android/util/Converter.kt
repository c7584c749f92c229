/*
 * Converts weights between kilograms and pounds and lengths between feet and centimetres,
 * truncating results with toInt. It also turns a past Date into a short relative age label. Every
 * function is stateless.
 */
package com.belrotia.android.util

import java.util.Date

object Converter {
    fun kgToLb(kg: Int) = (kg * 2.2).toInt()

    fun lbToKg(lb: Int) = (lb * 0.45).toInt()

    fun ftToCm(ft: Float) = (ft * 30.48).toInt()

    /**
     * For 5.5 ft, whole is 5 and inches is 6.0, giving 5'6".
     */
    fun ftToString(ft: Float) : String {
        val whole  = ft.toInt()
        val inches  = (ft - whole) * 12
        return String.format("%d'%d\"", whole, inches.toInt())
    }

    fun cmToFt(cm: Int) : Float {
        return cm / 30.48f
    }

    fun dateToStr(date: Date) : String{
        val currentSeconds : Long = (System.currentTimeMillis() - date.time) / 1000
        var suffix = "s"
        var response = currentSeconds
        // The ranges share their end points, so the first match wins: 3600 seconds reads 60min,
        // while 7200 reads 2h ago. Months count as 28 days and years as 336. A future date gives a
        // negative count that matches no range, so it falls to the year branch.
        when{
            (0 .. 60).contains(currentSeconds) -> suffix = "s"
            (60 .. 3600).contains(currentSeconds) -> {
                response = currentSeconds / 60
                suffix = "min"
            }
            (3600 .. 86400).contains(currentSeconds) -> {
                response = currentSeconds / 3600
                suffix = "h"
            }
            (86400 .. 604800).contains(currentSeconds) -> {
                response = currentSeconds / 86400
                suffix = "d"
            }
            (604800 .. 2419200).contains(currentSeconds) -> {
                response = currentSeconds / 604800
                suffix = "w"
            }
            (2419200 .. 29030400).contains(currentSeconds) -> {
                response = currentSeconds / 2419200
                suffix = "mon"
            }
            else -> {
                response = currentSeconds / 29030400
                suffix = "y"
            }
        }
        return "${response}${suffix} ago"
    }

}
