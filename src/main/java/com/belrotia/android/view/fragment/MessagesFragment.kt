/*
 * Shows either a conversation list or a wink list in one RecyclerView, swapping adapters according
 * to the presenter's current type. onCreateView inflates the layout, binds the header tabs to the
 * presenter's fetch calls and registers the fragment as the presenter's view; the presenter then
 * calls back into setUsers and setBadge. Between onStart and onStop a local broadcast receiver
 * listens for message updates. Each update broadcast and every onResume asks the presenter to
 * reload and to recheck winks.
 */
package com.belrotia.android.view.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.belrotia.android.R
import com.belrotia.android.presentation.MessagesPresenterImpl
import com.belrotia.android.presentation.UserListPresenter
import com.belrotia.android.view.UserListView
import com.belrotia.android.view.adapter.ConvoAdapter
import com.belrotia.android.view.adapter.WinkAdapter

class MessagesFragment : BaseFragment(), UserListView {


    /**
     * The adapter is reassigned on every call because one RecyclerView serves both lists: the WINK
     * type gets winkAdapter and any other type gets convoAdapter. A non-empty list shows
     * gridHolder and hides noResults. An empty list does the reverse and sets the empty text for
     * that type.
     */
    override fun setUsers(users: List<HashMap<String, Any>>) {
        if (!users.isEmpty()) {

            when (presenter.type) {
                UserListPresenter.ListType.WINK -> {
                    winkAdapter?.users = users
                    messagesList?.adapter = winkAdapter
                    messagesList?.adapter?.notifyDataSetChanged()
                }
                else -> {
                    // A null context throws here and the catch swallows it, so a detached fragment
                    // skips the badge broadcast but still fills the list.
                    try {
                        LocalBroadcastManager.getInstance(context ?: throw NullPointerException())
                            .sendBroadcast(Intent("BROADCAST_DEFAULT_BADGE_UPDATE"))
                    } catch (e: Exception) {

                    }
                    convoAdapter?.users = users
                    messagesList?.adapter = convoAdapter
                    messagesList?.adapter?.notifyDataSetChanged()
                }
            }
            this.gridHolder?.visibility = View.VISIBLE
            this.noResults?.visibility = View.GONE
        } else {
            when (presenter.type) {
                UserListPresenter.ListType.WINK -> {

                    // The empty list is still handed to the adapter so that rows from an earlier
                    // result are cleared.
                    winkAdapter?.users = users
                    messagesList?.adapter = winkAdapter
                    messagesList?.adapter?.notifyDataSetChanged()
                    noResults?.setText(R.string.no_winks)

                }
                else -> {
                    convoAdapter?.users = users
                    messagesList?.adapter = convoAdapter
                    messagesList?.adapter?.notifyDataSetChanged()
                    noResults?.setText(R.string.no_messages)
                }
            }
            this.gridHolder?.visibility = View.GONE
            this.noResults?.visibility = View.VISIBLE


        }
        // Both branches reach this point, so the loader and the pull-to-refresh spinner stop
        // whatever the result count.
        showProgress(false)
        swipeRefresh?.isRefreshing = false
    }

    override fun setLiveUsers(users: List<HashMap<String, Any>>) {

    }

    override fun setUsers(
        users: List<HashMap<String, Any>>,
        usersLive: List<HashMap<String, Any>>,
        freeUsers: Int
    ) {

    }

    /**
     * tvBadge is looked up from the current view on each call. While view is null, before
     * onCreateView or after the view is destroyed, the call does nothing.
     */
    override fun setBadge(result: Boolean) {
        if (result) {
            view?.findViewById<TextView>(R.id.tvBadge)?.visibility = View.VISIBLE

        } else {
            view?.findViewById<TextView>(R.id.tvBadge)?.visibility = View.GONE

        }
    }

    /**
     * These overrides stay null until onCreateView assigns them from the inflated layout.
     */
    override var screenTitle: TextView? = null
    override var headerButtons: RadioGroup? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null
    override var badge: TextView? = null
    override var headerAction: ImageView? = null
    override var elements: List<View>? = null
    override var progressLoader: View? = null
    override var viewContext: Context? = null
    override fun finishActivity() {

    }

    /**
     * gridHolder and swipeRefresh are both found by R.id.usersHolder, so they refer to the same
     * SwipeRefreshLayout.
     */
    var gridHolder: SwipeRefreshLayout? = null
    var convoAdapter: ConvoAdapter? = null
    var winkAdapter: WinkAdapter? = null
    var messagesList: RecyclerView? = null
    var swipeRefresh: SwipeRefreshLayout? = null
    var noResults: TextView? = null
    /**
     * The presenter is created with the fragment, but it can only call back once onCreateView has
     * set its userListView.
     */
    var presenter: MessagesPresenterImpl = MessagesPresenterImpl()

    /**
     * Only the BROADCAST_DEFAULT_MESSAGES_UPDATE action triggers a reload; any other action is
     * ignored.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            when (intent?.action) {
                "BROADCAST_DEFAULT_MESSAGES_UPDATE" -> {
                    this@MessagesFragment.updateMSG()
                }
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        var view = inflater.inflate(R.layout.fragment_user_grid, container, false)
        if (view != null) {
            gridHolder = view.findViewById(R.id.usersHolder)
            messagesList = view.findViewById(R.id.users)
            // The cast requires the layout to contain usersHolder; if findViewById returns null,
            // the cast throws.
            elements = listOf(gridHolder as View)
            progressLoader = view.findViewById(R.id.uberLoader)
        }

        screenTitle = view?.findViewById(R.id.screenTitle)
        screenTitle?.visibility = View.GONE
        headerButtons = view?.findViewById(R.id.headerTabs)
        headerButtons?.visibility = View.VISIBLE
        headerButtonLeft = view?.findViewById(R.id.buttonHeaderLeft)
        badge = view?.findViewById(R.id.tvBadge)
        headerButtonLeft?.text = getString(R.string.title_messages)
        headerButtonLeft?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.fetchMessages()
            }
        })
        headerButtonRight = view?.findViewById(R.id.buttonHeaderRight)
        headerButtonRight?.text = getString(R.string.title_winks)
        headerButtonRight?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.fetchWinks()
                // The badge is hidden as soon as the winks tab is tapped, without waiting for the
                // presenter's result.
                setBadge(false)
            }
        })

        presenter.userListView = this

        messagesList?.layoutManager = LinearLayoutManager(activity)
        // This ConvoAdapter is a separate instance from convoAdapter and stays in place only until
        // setUsers assigns one of the stored adapters.
        messagesList?.adapter = ConvoAdapter()
        swipeRefresh = view?.findViewById(R.id.usersHolder)
        swipeRefresh?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                presenter.update()
            }

        })

        noResults = view?.findViewById(R.id.noUsersOnline)
        convoAdapter = ConvoAdapter()
        winkAdapter = WinkAdapter()
        // gridHolder is the same view as swipeRefresh, so this listener replaces the one set
        // above; both call presenter.update, so the behaviour does not change.
        gridHolder?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                presenter.update()
            }

        })
        gridHolder?.setColorSchemeResources(R.color.colorAccent)
        return view
    }

    /**
     * Reloads the current list and rechecks winks, the same pair of calls that onResume makes.
     */
    private fun updateMSG() {
        presenter.update()
        presenter.hasWinks()
    }

    override fun onStart() {
        super.onStart()

        // The receiver is registered here and unregistered in onStop, so update broadcasts reach
        // it only while the fragment is started.
        LocalBroadcastManager.getInstance(context ?: throw NullPointerException())
            .registerReceiver(
                broadCastReceiver, IntentFilter(
                    "BROADCAST_DEFAULT_MESSAGES_UPDATE"
                )
            )
    }

    override fun onResume() {
        super.onResume()

        // The data reloads on every resume, including when returning from another screen.
        presenter.update()
        presenter.hasWinks()
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(context ?: throw NullPointerException())
            .unregisterReceiver(broadCastReceiver)
    }
}
