/*
 * Extends the base screen contract with four navigation targets: next, main, ban and activate.
 */
package com.belrotia.android.view

interface AuthView : BaseView {
    fun goToNext()
    fun goToMain()
    fun goToBan()
    fun goToActivate()
}
