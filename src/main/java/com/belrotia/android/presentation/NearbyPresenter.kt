/*
 * Fetches nearby users from the getNearby cloud function and hands them to a UserListView, sorted
 * by distance from the current user. The no-argument update sorts one flat list. The paged update
 * adds offset and limit from a page size of 30 and expects a map holding separate live and nearby
 * lists plus a free page limit. Both paths store the sorted nearby list in users and hide
 * progress. On a ParseException they show its message instead.
 */
package com.belrotia.android.presentation

import android.util.Log
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.view.UserListView

class NearbyPresenter : UserListPresenter {
    override var userListView: UserListView? = null
    override var type: UserListPresenter.ListType = UserListPresenter.ListType.NEARBY
    override var users: List<HashMap<String, Any>> = emptyList()
    override var typeProfile: UserListPresenter.ListProfileType = UserListPresenter.ListProfileType.VIEWED
    /**
     * Page size, used as the offset step and the limit, and to scale freePageLimit.
     */
    private var ITEM_SIZE = 30

    override fun update() {
        ParseCloud.callFunctionInBackground("getNearby", HashMap<String, Any?>(), object : FunctionCallback<ArrayList<HashMap<String, Any>>> {
            override fun done(list: ArrayList<HashMap<String, Any>>?, e: ParseException?) {
                if (e == null) {
                    // Nearest users first; unknown distances sort before known ones
                    users = list!!.sortedWith(Comparator<HashMap<String, Any>> { o1, o2 ->
                        compareValues(
                            BelrotiaApplication.currentUser
                                ?.getParseGeoPoint("location")
                                ?.distanceInKilometersTo(o1["location"] as? ParseGeoPoint),
                            BelrotiaApplication.currentUser
                                ?.getParseGeoPoint("location")
                                ?.distanceInKilometersTo(o2["location"] as? ParseGeoPoint)
                        )
                    })
                    userListView?.setUsers(users)
                    userListView?.showProgress(false)
                } else {
                    userListView?.showProgress(false)
                    userListView?.showMessage(e.localizedMessage)
                    e.printStackTrace()
                }
            }
        })
    }

    override fun update(fields: HashMap<String, Any>) {
        // fields must hold currentPage as an Int and is changed in place. Page 0 starts at offset
        // 0, and page 2 gives offset 60 with limit 30.
        fields["offset"] = ITEM_SIZE * fields["currentPage"] as Int
        fields["limit"] = ITEM_SIZE
        Log.d("LogItem", "offset ${fields["offset"]} limit ${fields["limit"]}")
        ParseCloud.callFunctionInBackground("getNearby", fields, object : FunctionCallback<HashMap<String, Any?>> {
            override fun done(map: HashMap<String, Any?>?, e: ParseException?) {
                if (e == null) {
                    // Live users go to the view but are not kept in users. Both lists use km, so
                    // users without a location end up last.
                    val live = (map!!["live"] as ArrayList<HashMap<String, Any>>).sortedBy { km(it) }
                    users = (map["nearby"] as ArrayList<HashMap<String, Any>>).sortedBy { km(it) }
                    // freePageLimit is multiplied by the page size, so a limit of 3 becomes 90.
                    userListView?.setUsers(users, live, map["freePageLimit"] as Int * ITEM_SIZE)
                    userListView?.showProgress(false)
                } else {
                    userListView?.showProgress(false)
                    userListView?.showMessage(e.localizedMessage)
                    e.printStackTrace()
                }
            }
        })
    }

    /** Kilometres from the current user to a listed user; users without a location sort last. */
    private fun km(user: HashMap<String, Any>) = BelrotiaApplication.currentUser?.getParseGeoPoint("location")
        ?.let { here -> (user["location"] as? ParseGeoPoint)?.let { here.distanceInKilometersTo(it) } } ?: Double.MAX_VALUE
}
