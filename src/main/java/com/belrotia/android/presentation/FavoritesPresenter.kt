/*
 * Loads the users the current user has liked through "getLiked2" and sorts them nearest first by
 * distance from the current user's stored location before giving them to the list view.
 */
package com.belrotia.android.presentation

import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseGeoPoint
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.view.UserListView

class FavoritesPresenter : UserListPresenter {
    override var users: List<HashMap<String, Any>> = listOf()
    override var type = UserListPresenter.ListType.FAVORITES
    override var userListView: UserListView? = null
    override var typeProfile = UserListPresenter.ListProfileType.VIEWED

    override fun update() {

        ParseCloud.callFunctionInBackground("getLiked2", hashMapOf<String, Any>(), FunctionCallback<ArrayList<HashMap<String, Any>>>
        { result, e ->
            if (e != null) {
                // On error the users field keeps its previous list.
                userListView?.showProgress(false)
                userListView?.showMessage(e.localizedMessage)
                e.printStackTrace()
            } else {
                // sortedBy is stable. Users without a location, or any user when the current user
                // has none, get Double.MAX_VALUE and go last in server order. For example,
                // distances of 3.2 km, none and 0.5 km sort as 0.5, 3.2, none.
                users = result.sortedBy {
                    // This is read inside the selector, so once per user.
                    val currentUser = BelrotiaApplication.currentUser
                    (it["location"] as? ParseGeoPoint)?.let { p -> currentUser?.getParseGeoPoint("location")?.distanceInKilometersTo(
                            p) } ?: Double.MAX_VALUE
                }

                userListView?.setUsers(users)
                userListView?.showProgress(false)
            }

        })

    }

    override fun update(fields: HashMap<String, Any>) {
        TODO("not implemented")
    }


}
