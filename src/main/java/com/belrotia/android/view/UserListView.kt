/*
 * User list screen contract: plain users, users with live users and a free-user count, live users
 * alone, and a badge flag.
 */
package com.belrotia.android.view

import java.util.HashMap

interface UserListView : BaseView{
    fun setUsers(users: List<HashMap<String, Any>>)
    fun setUsers(users: List<HashMap<String, Any>>, usersLive: List<HashMap<String, Any>>, freeUsers: Int)
    fun setLiveUsers(users: List<HashMap<String, Any>>)
    fun setBadge(result: Boolean)
}
