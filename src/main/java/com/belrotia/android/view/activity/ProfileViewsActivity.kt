/*
 * Shows two user lists on one screen, switched by header tabs: who favorited the current user and
 * who viewed their profile. Tab clicks and pull-to-refresh ask ProfileViewsPresenterImpl to fetch.
 * The presenter reports back through setUsers, which either fills the adapter or shows an
 * empty-state text picked from the presenter's current list type. The adapter's fav flag is set to
 * match the selected tab. On every resume the current Parse user is refreshed, and a user still
 * flagged inSetup is sent back to registration.
 */
package com.belrotia.android.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.ProfileViewsPresenterImpl
import com.belrotia.android.presentation.UserListPresenter
import com.belrotia.android.view.UserListView
import com.belrotia.android.view.activity.registration.Registration5StepActivity
import com.belrotia.android.view.adapter.ProfileViewsAdapter

import java.util.HashMap

class ProfileViewsActivity : AppCompatActivity(), UserListView {

    override var viewContext: Context? = null

    override var screenTitle: TextView? = null

    override var headerButtons:RadioGroup? = null

    override var headerButtonRight:RadioButton?=null

    override var headerButtonLeft:RadioButton?=null

    override var headerAction:ImageView?=null

    override var badge:TextView?=null

    override var elements: List<View>? = null

    override var progressLoader: View? = null

    private var gridHolder: SwipeRefreshLayout? =null
    private var usersList: RecyclerView? = null
    private var noResults:TextView?=null

    /**
     * A single adapter instance serves both tabs; setUsers replaces its data and attaches it to
     * the list again.
     */
    private var viewsAdapter: ProfileViewsAdapter? = ProfileViewsAdapter()
    var presenter = ProfileViewsPresenterImpl()

    /**
     * The tab to open on: the "isFav" extra Settings sends, favorites when it is absent.
     */
    private var isFav=true

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.fragment_user_grid)

        screenTitle= findViewById(R.id.screenTitle)
        screenTitle?.visibility= View.GONE
        gridHolder = findViewById(R.id.usersHolder)
        usersList= findViewById(R.id.users)
        noResults = findViewById(R.id.noMessagesmessageText)


        // gridHolder has to exist in the layout, because the !! throws if it is missing.
        elements= listOf(gridHolder!!)
        progressLoader=findViewById(R.id.progress_loader)

        isFav = intent.getBooleanExtra("isFav", true)
        viewsAdapter?.isFav = isFav

        headerButtons=findViewById(R.id.headerTabs)
        headerButtons?.visibility= View.VISIBLE
        headerButtonLeft=findViewById(R.id.buttonHeaderLeft)

            headerButtonLeft?.text = getString(R.string.who_faved_me)

        // Left tab: hides any old empty-state text, fetches who favorited the user and switches
        // the adapter to favorites mode. The right tab below does the same for profile views with
        // fav set to false.
        headerButtonLeft?.setOnClickListener {
            noResults?.visibility=View.GONE
            presenter.fetchFavorited()
            viewsAdapter?.isFav = true
        }

        headerButtonRight=findViewById(R.id.buttonHeaderRight)

        headerButtonRight?.text = getString(R.string.who_viewed_me)
        headerButtonRight?.isChecked = !isFav

        headerButtonRight?.setOnClickListener {
            noResults?.visibility=View.GONE
            presenter.fetchProfileViews()
            viewsAdapter?.isFav = false
        }

        // The view is registered before any fetch starts, so the presenter can send its results to
        // setUsers.
        presenter.userListView = this

        usersList?.setLayoutManager(LinearLayoutManager(this))
        usersList?.setAdapter(ProfileViewsAdapter())

        // Pull-to-refresh reloads through update(), and setUsers turns the spinner off when the
        // results arrive.
        gridHolder?.setOnRefreshListener {
            presenter.update()
        }
        gridHolder?.setColorSchemeResources(R.color.colorAccent)

        // The first load matches the tab picked by isFav.
        if (isFav) presenter.fetchFavorited() else presenter.fetchProfileViews()

    }


    public override fun onResume() {
        super.onResume()

        try {
            // Refreshes the user in the background. The callback stores the result in the shared
            // BelrotiaApplication.currentUser and, when inSetup is true, restarts registration as a
            // resubmit.
            ParseUser.getCurrentUser().fetchInBackground(GetCallback<ParseObject> { `object`, e ->
                BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
                try {
                    // When inSetup is missing, the user is treated as not being in setup.
                    if (BelrotiaApplication.currentUser!!.get("inSetup") != null) {
                        if (BelrotiaApplication.currentUser!!.get("inSetup") as Boolean) {
                            val registration = Intent(this@ProfileViewsActivity, Registration5StepActivity::class.java)
                            registration.putExtra("isResubmit", true)
                            startActivity(registration)
                            // finishAffinity also closes the activities below this one in the
                            // task, so Back cannot return here.
                            this@ProfileViewsActivity.finishAffinity()
                        }
                    }
                } catch (e1: Exception) {
                }
            })
        } catch (e: Exception) {

        }
    }


    override fun finishActivity() {

    }

    override fun setLiveUsers(users: List<HashMap<String, Any>>) {

    }

    /**
     * The presenter calls this with fetch results. It always stops the refresh spinner and hides
     * the progress loader, whatever the size of the list.
     */
    override fun setUsers(users: List<HashMap<String,Any>>) {

        gridHolder?.setRefreshing(false)

        // Both branches attach the same adapter again and refresh it; they differ only in which
        // views are visible and in the empty-state text.
        if (!users.isEmpty()) {
            viewsAdapter?.users = users
            usersList?.adapter = viewsAdapter
            usersList?.adapter?.notifyDataSetChanged()
            gridHolder?.visibility = View.VISIBLE
            noResults?.visibility = View.GONE

        } else {
            viewsAdapter?.users = users
            usersList?.adapter = viewsAdapter
            usersList?.adapter?.notifyDataSetChanged()
            // The empty text follows the presenter's list type; for any other type the text shown
            // before is kept.
            if (presenter.typeProfile == UserListPresenter.ListProfileType.FAVORITED) {
                noResults?.setText(R.string.no_fav_you)
            } else  if (presenter.typeProfile == UserListPresenter.ListProfileType.VIEWED) {
                noResults?.setText(R.string.no_viewed)
            }

            gridHolder?.visibility = View.GONE
            noResults?.visibility = View.VISIBLE
        }
        showProgress(false)
    }


    override fun setUsers(users: List<HashMap<String,Any>>, usersLive: List<HashMap<String,Any>>, freeUsers: Int) {

    }

    override fun showMessage(code: Int) {
        showMessage(getString(code))
    }

    override fun showMessage(message: String) {
        Snackbar.make(gridHolder!!, message, Snackbar.LENGTH_SHORT).show()
    }

    override fun setBadge(result: Boolean) {

    }

}
