/*
 * Shows the current user's favorite users in a two-column grid filled by a FavoritesPresenter,
 * which this fragment acts as the UserListView for. A refresh is requested on resume, on becoming
 * visible, on swipe-to-refresh, and whenever a local default-messages broadcast arrives while the
 * fragment is started. Results come back through the single-list setUsers, which swaps between the
 * grid and a no-results text. The header also shows the current user's thumbnail, which opens
 * their profile, and a button that opens settings.
 */
package com.belrotia.android.view.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.parse.ParseFile
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.FavoritesPresenter
import com.belrotia.android.view.UserListView
import com.belrotia.android.view.activity.NewProfileActivity
import com.belrotia.android.view.activity.SettingsActivity
import com.belrotia.android.view.adapter.UserAdapter

import java.util.HashMap

class FavoritesFragment : BaseFragment(), UserListView {

    override fun setBadge(result: Boolean) {

    }

    override fun finishActivity() {

    }

    override fun setLiveUsers(users: List<HashMap<String, Any>>) {
    }

    override var headerAction: ImageView? = null
    var gridHolder: SwipeRefreshLayout? = null
    var favoriteUsersGrid: RecyclerView? = null
    var noResultsText: TextView? = null
    override var badge: TextView? = null

    val presenter: FavoritesPresenter = FavoritesPresenter()

    var currentProfile: View? = null
    var currentProfileImg: ImageView? = null

    // Reloads the favorites when default messages are updated elsewhere
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The action string must match the IntentFilter used in onStart; any other action is
            // ignored.
            when (intent?.action) {
                "BROADCAST_DEFAULT_MESSAGES_UPDATE" -> {
                    Log.d("FAVLog", "update")
                    presenter.update()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_user_grid, container, false)
        // If inflation gave no view, these fields stay null, and the null-safe calls below quietly
        // skip them.
        if (view != null) {
            gridHolder = view.findViewById(R.id.usersHolder)
            favoriteUsersGrid = view.findViewById(R.id.users)
            noResultsText = view.findViewById(R.id.noResultsText)

            // gridHolder!! throws if the layout has no usersHolder view.
            elements = listOf(gridHolder!!)
            progressLoader = view.findViewById(R.id.progressBar)
        }

        // This must be set before any presenter.update(), so that results have a view to reach.
        presenter.userListView = this

        screenTitle = view?.findViewById(R.id.screenTitle)
        setTitleText(R.string.title_favorites)
        currentProfile = view?.findViewById<View>(R.id.currentUserProfile)
        currentProfile?.setOnClickListener({
            // Throws if the context or currentUser is null when the header is tapped.
            NewProfileActivity.startActivity(context!!, BelrotiaApplication.currentUser!!.objectId, currentProfile!!, (BelrotiaApplication.currentUser!!.get("thumbnail") as? ParseFile)?.url ?: "")
        })
        currentProfileImg = view?.findViewById<ImageView>(R.id.profilePic)

        currentProfile?.visibility = View.VISIBLE
        headerAction = view?.findViewById(R.id.actionButton)
        headerAction?.visibility = View.VISIBLE
        headerAction?.setOnClickListener {
            startActivity(Intent(context, SettingsActivity::class.java))
        }

        favoriteUsersGrid?.layoutManager = GridLayoutManager(activity, 2)
        // The adapter is built from the presenter, not from a list, so later changes only need
        // notifyDataSetChanged.
        favoriteUsersGrid?.adapter = UserAdapter(presenter)

        gridHolder?.setOnRefreshListener {
            presenter.update()
        }
        gridHolder?.setColorSchemeResources(R.color.colorAccent)

        return view
    }

    override fun onResume() {
        super.onResume()
        // A null currentUser or any failure from the update or from Picasso is printed and
        // ignored, so the screen keeps its old content.
        try {
            presenter.update()
            val file = BelrotiaApplication.currentUser!!.get("thumbnail") as? ParseFile
            // With no thumbnail, the image is left as it is rather than reset to the placeholder.
            if (currentProfileImg != null && file != null) {
                Picasso
                        .with(activity)
                        .load(file.url)
                        .placeholder(R.drawable.ic_profile_default)
                        .into(currentProfileImg)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This can run before onCreateView; the presenter already exists from field initialisation,
     * and setUsers tolerates missing views.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser)
            presenter.update()
    }

    override fun setUsers(users: List<HashMap<String, Any>>) {
        // Stops the swipe spinner whichever trigger started the update.
        gridHolder?.isRefreshing = false

        if (users.size == 0){
            favoriteUsersGrid?.visibility = View.GONE
            noResultsText?.visibility = View.VISIBLE
        }else {
            // The list argument is not passed on; the adapter re-reads through the presenter it
            // was given.
            favoriteUsersGrid?.adapter?.notifyDataSetChanged()
            favoriteUsersGrid?.visibility = View.VISIBLE
            noResultsText?.visibility = View.GONE
        }
    }

    /**
     * Does nothing; this screen reacts only to the single-list setUsers.
     */
    override fun setUsers(users: List<HashMap<String, Any>>, usersLive: List<HashMap<String, Any>>, freeUsers: Int) {

    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so broadcasts are only handled between onStart and
        // onStop.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(broadCastReceiver, IntentFilter("BROADCAST_DEFAULT_MESSAGES_UPDATE"));
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadCastReceiver);
    }
}
