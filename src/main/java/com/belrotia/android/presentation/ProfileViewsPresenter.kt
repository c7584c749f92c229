/*
 * Extends the user list contract with switches between viewer and favoriter lists.
 */
package com.belrotia.android.presentation

interface ProfileViewsPresenter : UserListPresenter {
    fun fetchProfileViews()
    fun fetchFavorited()
}
