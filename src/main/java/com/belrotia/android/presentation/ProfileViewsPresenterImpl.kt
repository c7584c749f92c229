/*
 * Loads the users who viewed or favorited the current user, choosing the cloud function from
 * typeProfile. Each fetch method sets typeProfile and then calls update(), which calls the cloud
 * function with no parameters and replaces the view's list.
 */
package com.belrotia.android.presentation

import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.belrotia.android.view.UserListView

import kotlin.collections.emptyList
import kotlin.collections.emptyMap

/**
 * Default implementation. Gets api result from cloud and notifies view about results
 */
class ProfileViewsPresenterImpl : ProfileViewsPresenter {

    override var type: UserListPresenter.ListType = UserListPresenter.ListType.CHAT

    override var typeProfile: UserListPresenter.ListProfileType = UserListPresenter.ListProfileType.VIEWED

    override var userListView: UserListView? = null

    override var users: List<HashMap<String, Any>> = emptyList()

    override fun update(fields: HashMap<String, Any>) {
        TODO("not implemented")
    }

    override fun fetchProfileViews() {
        typeProfile = UserListPresenter.ListProfileType.VIEWED
        update()
    }

    override fun fetchFavorited() {
        typeProfile = UserListPresenter.ListProfileType.FAVORITED
        update()
    }

    override fun update() {
        userListView?.showProgress(true)
        // FAVORITED selects getLikedBy; any other value, here VIEWED, selects getViewedBy.
        ParseCloud.callFunctionInBackground(
            if (typeProfile == UserListPresenter.ListProfileType.FAVORITED) "getLikedBy" else "getViewedBy",
            emptyMap<String, String>(),
            FunctionCallback<ArrayList<HashMap<String, Any>>> { userList, e ->
                val newList = e?.let {
                    userListView?.showMessage(it.localizedMessage)
                    emptyList()
                } ?: run {
                    userList.toList()
                }

                // The view receives a list even on failure, so an error replaces old results with
                // an empty list.
                userListView?.setUsers(newList)
                userListView?.showProgress(false)
            })
    }
}
