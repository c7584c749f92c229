/*
 * Defines the shared contract for presenters that fill a UserListView: list kind, profile subtype,
 * cached users and two update entry points.
 */
package com.belrotia.android.presentation

import com.belrotia.android.view.UserListView

interface UserListPresenter {

    enum class ListType {
        CHAT, FAVORITES, NEARBY, WINK
    }

    enum class ListProfileType {
        FAVORITED, VIEWED
    }

    var type: ListType

    var typeProfile: ListProfileType

    var userListView: UserListView?

    var users: List<HashMap<String, Any>>

    fun update()

    fun update(fields: HashMap<String, Any>)

}
