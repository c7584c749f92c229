/*
 * Declares a profile presenter contract that holds a ProfileView and a user map, loads by id, and
 * acts through commands.
 */
package com.belrotia.android.presentation

import android.content.Context
import com.belrotia.android.view.ProfileView

interface ProfilePresenter {
    var view: ProfileView?
    var user: HashMap<String, Any?>?
    fun loadUser(id: String)
    fun report(reason:String)
    fun block()
    fun like()
    fun unlike()
    fun wink()
    fun call(context: Context)
}
