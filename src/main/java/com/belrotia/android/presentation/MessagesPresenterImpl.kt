/*
 * Loads either conversations or winks from Parse cloud functions into the attached UserListView.
 * fetchMessages and fetchWinks set type and then call update, which calls getConvos2 for CHAT and
 * getWinks2 for any other type. Results reach the view only if userListView was set before the
 * callback runs, since every view call is null-safe. hasWinks separately asks the cloud whether
 * winks exist and sets a badge from the answer.
 */
package com.belrotia.android.presentation

import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.belrotia.android.view.UserListView

class MessagesPresenterImpl : MessagesPresenter {
    override var userListView: UserListView? = null
    override var type: UserListPresenter.ListType = UserListPresenter.ListType.CHAT
    override var users: List<HashMap<String, Any>> = emptyList()
    override var typeProfile: UserListPresenter.ListProfileType = UserListPresenter.ListProfileType.VIEWED

    override fun update(fields: HashMap<String, Any>) {
        TODO("not implemented")
    }

    override fun fetchMessages() {
        type = UserListPresenter.ListType.CHAT
        // update reads type to choose the cloud function, so type has to be assigned before this
        // call.
        update()
    }

    override fun fetchWinks() {
        type = UserListPresenter.ListType.WINK
        update()
    }

    override fun hasWinks() {
        ParseCloud.callFunctionInBackground("hasWinks", emptyMap<String, Any>(), object : FunctionCallback<Boolean> {
            override fun done(winks: Boolean?, e: ParseException?) {
                // A null result, such as on failure, leaves the badge as it was.
                if (winks != null) {
                    userListView?.setBadge(winks)
                }
            }
        })
    }

    override fun update() {
        userListView?.showProgress(true)
        ParseCloud.callFunctionInBackground(if (type == UserListPresenter.ListType.CHAT) "getConvos2" else "getWinks2", emptyMap<String, Any>(), object : FunctionCallback<ArrayList<HashMap<String, Any>>> {
            override fun done(list: ArrayList<HashMap<String, Any>>?, e: ParseException?) {
                // On error the view still gets an empty list and its progress is hidden. The local
                // users shadows the property, which this callback leaves unchanged.
                val users = if (e != null) {
                    userListView?.showMessage(e.localizedMessage)
                    emptyList()
                } else {
                    list!!.toList()
                }
                userListView?.setUsers(users)
                userListView?.showProgress(false)
            }
        })
    }
}
