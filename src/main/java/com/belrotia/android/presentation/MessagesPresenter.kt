/*
 * Adds message and wink fetching to the user list presenter.
 */
package com.belrotia.android.presentation

interface MessagesPresenter : UserListPresenter{

    fun fetchMessages()
    fun hasWinks()
    fun fetchWinks()
}
