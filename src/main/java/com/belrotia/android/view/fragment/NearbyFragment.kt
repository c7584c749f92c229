/*
 * Shows nearby users in a paginated three-column grid and lets the user filter them, change the
 * search location and step through a short tutorial. Every load goes through
 * NearbyPresenter.update(searchFields), and the presenter answers through the UserListView
 * callbacks setUsers, setLiveUsers and showMessage. The fields currentPage, isLoad, isAllpages and
 * searchFields are shared by all load paths. Each reset path (first view, swipe refresh, filter
 * search, filter clear, update broadcast) sets currentPage to 0 and writes it into searchFields
 * before calling update. Broadcast receivers are registered in onStart and removed in onStop, so
 * broadcasts reach the fragment only while it is started.
 */
package com.belrotia.android.view.fragment

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.paginate.Paginate
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.NearbyPresenter
import com.belrotia.android.util.CustomCityClickListener
import com.belrotia.android.util.range_seekbar.SeekBarRangedView
import com.belrotia.android.view.NoDefaultSpinner
import com.belrotia.android.view.UserListView
import com.belrotia.android.view.activity.MainActivity
import com.belrotia.android.view.activity.NewProfileActivity
import com.belrotia.android.view.activity.ProfileViewsActivity
import com.belrotia.android.view.activity.SettingsActivity
import com.belrotia.android.view.adapter.CitiesAdapter
import com.belrotia.android.view.adapter.NearbyUserAdapter
import com.belrotia.android.view.layout.CustomLoadingListItemCreator

import java.util.concurrent.atomic.AtomicReference

import smartdevelop.ir.eram.showcaseviewlib.GuideView

/**
 * Implements UserListView so that NearbyPresenter can push results back. The view is attached in
 * onCreateView and detached in onDestroy.
 */
class NearbyFragment : BaseFragment(), UserListView {
    override var badge: TextView? = null
    /**
     * Reassigned in onCreateView to the back-button view, whose click opens SettingsActivity.
     */
    override var headerAction: ImageView? = null
    var gridHolder: SwipeRefreshLayout? = null
    var nearbyUsersList: RecyclerView? = null
    var currentProfile: View? = null

    var customLocation: ImageView? = null
    var searchAction: ImageView? = null
    var screenViews: ImageView? = null
    var lSettings: LinearLayout? = null
    var currentProfileImg: ImageView? = null
    /**
     * Premium banner. The scroll listener shows or hides it, and a tap sends the show-premium
     * broadcast, which no receiver in this fragment handles.
     */
    var lPremium: LinearLayout? = null
    var btnUpgrade: Button? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private lateinit var ethnicities: Array<String>
    private lateinit var statuses: Array<String>
    private lateinit var tribes: Array<String>

    /**
     * The fragment sets presenter.userListView to itself in onCreateView and back to null in
     * onDestroy, so results that arrive after destruction do not reach this fragment.
     */
    val presenter = NearbyPresenter()

    /**
     * Becomes true when Paginate asks for a later page and is reported back through isLoading.
     * This stops further onLoadMore calls until setUsers or showMessage clears it.
     */
    private var isLoad = false
    /**
     * Set to true when a response brings no users, which tells Paginate to stop. Every reset path
     * sets it back to false.
     */
    private var isAllpages = false
    /**
     * Built in setUsers when a first page arrives. It is unbound before a new first page so that
     * callbacks and the loading row do not stay attached to the old adapter.
     */
    internal var paginate: Paginate? = null

    private var mGuideView: GuideView? = null
    /**
     * One builder is shared by all tutorial steps. Each step retargets it before building the next
     * guide.
     */
    internal var builder: GuideView.Builder? = null

    /**
     * Page counter sent to the presenter under the key "currentPage". The value 0 means a first
     * page has been requested, and each response adds 1. For example, a reset sends 0, the reply
     * makes it 1, onLoadMore then sends 1, and that reply makes it 2. STOP_LOADING_INDEX marks the
     * end of results.
     */
    private var currentPage = 0
    /**
     * Query map passed to every presenter.update call. It holds the filter keys written by the
     * search button, plus "currentPage". The clear button empties it completely.
     */
    private val searchFields = HashMap<String, Any>()
    /**
     * Once currentPage holds this value, setUsers ignores every response until a reset path sets
     * currentPage back to 0.
     */
    private val STOP_LOADING_INDEX = -1
    /**
     * Replaced by a new instance on each first-page response. The scroll listener and onResume
     * read this field, so they always see the current adapter.
     */
    var adapter = NearbyUserAdapter(ArrayList<HashMap<String, Any>>())

    /**
     * Paginate calls these callbacks when the list nears its end, and checks isLoading and
     * hasLoadedAllItems before it asks for more.
     */
    private val callbacks = object : Paginate.Callbacks {
        override fun onLoadMore() {
            Log.d("LogItem", "call onLoadMore ")
            if (currentPage > 0) { // at 0 the first page is already asked for
                // Marks a request as outstanding before it is sent, so Paginate does not ask again
                // while the request is in flight.
                isLoad = true
                presenter.update(searchFields)
            }
        }

        override fun isLoading(): Boolean {
            return isLoad
        }

        override fun hasLoadedAllItems(): Boolean {
            return isAllpages
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewContext = activity
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_nearby_user_grid, container, false)

        // All the view lookups below depend on the inflated layout. Later lookups use view?. and
        // leave fields null if inflation returned nothing.
        if (view != null) {
            gridHolder = view.findViewById(R.id.usersHolder)
            nearbyUsersList = view.findViewById(R.id.users)
            lSettings = view.findViewById(R.id.lSettings)
            lPremium = view.findViewById(R.id.lPremium)
            btnUpgrade = view.findViewById(R.id.btnUpgrade)

            nearbyUsersList?.setHasFixedSize(true)

            elements = listOf(gridHolder as View)

            progressLoader = view.findViewById(R.id.loaderCircle)
        }

        presenter.userListView = this

        // Used only by getLocation, when the reset button in the location dialog asks for the
        // device position.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity!!)

        // Kept so that showFilterDialog can turn saved filter values back into spinner positions.
        ethnicities = resources.getStringArray(R.array.choices_ethnicity)
        statuses = resources.getStringArray(R.array.choices_status)
        tribes = resources.getStringArray(R.array.choices_tribe)

        screenTitle = view?.findViewById(R.id.screenTitle)

        customLocation = view?.findViewById(R.id.customLocation)
        currentProfile = view?.findViewById(R.id.currentUserProfile)
        // Opens the user's own profile, passing the thumbnail URL, or an empty string when there
        // is none. Any failure, including a null current user or context, is caught and the tap
        // does nothing.
        currentProfile?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                try {
                    NewProfileActivity.startActivity(context!!, BelrotiaApplication.currentUser!!.objectId, currentProfile!!, (BelrotiaApplication.currentUser!!.get("thumbnail") as? ParseFile)?.url ?: "")
                } catch (ex: Exception) {

                }
            }
        })
        lPremium?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                try {
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("BROADCAST_DEFAULT_SHOW_PREMIUM"))
                } catch (ex: Exception) {

                }
            }
        })
        btnUpgrade?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                try {
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("BROADCAST_DEFAULT_SHOW_PREMIUM"))
                } catch (ex: Exception) {

                }
            }
        })
        customLocation?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showCustomLocationDialog()
            }
        })

        currentProfileImg = view?.findViewById(R.id.profilePic)

        headerAction?.visibility = View.GONE
        headerButtons?.visibility = View.GONE
        screenTitle?.visibility = View.VISIBLE
        currentProfile?.visibility = View.VISIBLE

        // The header views are looked up again here, after the visibility calls above, and are
        // then made visible with their own click handlers.
        headerAction = view?.findViewById(R.id.backButton)
        searchAction = view?.findViewById(R.id.screenSearch)
        screenViews = view?.findViewById(R.id.screenViews)

        headerAction?.visibility = View.VISIBLE
        searchAction?.visibility = View.VISIBLE
        screenViews?.visibility = View.VISIBLE
        lSettings?.visibility = View.VISIBLE

        headerAction?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(context, SettingsActivity::class.java))
            }
        })

        searchAction?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                showFilterDialog()
            }
        })

        screenViews?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(context, ProfileViewsActivity::class.java)
                startActivity(intent)
            }
        })

        // Swipe to refresh restarts paging from the first page with the current filters. The old
        // Paginate is unbound so that it stops calling onLoadMore until setUsers binds a new one.
        gridHolder?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                Log.d("LogItem", "call OnRefreshListener ")
                isAllpages = false
                if (paginate != null) {
                    paginate!!.unbind()
                }
                currentPage = 0
                searchFields.put("currentPage", currentPage)
                presenter.update(searchFields)
            }
        })
        gridHolder?.setColorSchemeResources(R.color.colorAccent)
        // Three columns. The scroll listener estimates row height as one third of the screen width
        // to match this.
        nearbyUsersList?.layoutManager = StaggeredGridLayoutManager(
                3,
                StaggeredGridLayoutManager.VERTICAL
        )
        (nearbyUsersList?.layoutManager as StaggeredGridLayoutManager).reverseLayout = false
        // The first page is requested as soon as the view is created. setUsers then builds the
        // adapter and Paginate.
        isAllpages = false
        currentPage = 0
        searchFields.put("currentPage", currentPage)
        presenter.update(searchFields)

        // Closure state for the scroll listener. The sums keep growing for the life of the view
        // and are not reset on refresh or filtering.
        var scrollXDistance = 0
        var scrollYDistance = 0

        var freeHeight = 0
        var itemRows = 0

        val metrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(metrics)
        Log.d(
                "ApplicationTagName",
                "Display width in px is " + metrics.widthPixels + " " + metrics.heightPixels
        )
        // Estimated height of one grid row. For example, 1080 px wide gives 360 px.
        val itemHeight = metrics.widthPixels / 3
        nearbyUsersList?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                scrollXDistance += dx
                scrollYDistance += dy

                // Height of the rows holding the free users, computed again when a new list brings
                // another free count
                if (itemRows != adapter.getFreeUserCount() / 3) {
                    // Integer division drops a partial row. For example, 10 free users give 3
                    // rows, and with 360 px rows freeHeight becomes 1080.
                    itemRows = adapter.getFreeUserCount() / 3
                    freeHeight = itemRows * itemHeight
                }
                // The premium banner can appear only when loadAd() is true, and then only after
                // the scroll has gone past the rows of free users. When there are no free users,
                // freeHeight is 0 and any net downward scroll shows the banner.
                if (BelrotiaApplication.getInstance().loadAd()) {
                    if (scrollYDistance > freeHeight) {

                        lPremium?.visibility = View.VISIBLE
                    } else {
                        lPremium?.visibility = View.GONE
                    }
                } else {

                    lPremium?.visibility = View.GONE
                }

                Log.d(
                        "ScrollRV",
                        "11111111 X distance: " + scrollXDistance + " Y distance:" + scrollYDistance + " freeHeight " + freeHeight
                )

            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })

        return view
    }

    /**
     * Runs a three-step guide: the profile-views icon, then the search icon, then the
     * custom-location icon. Each dismissal picks the next target from the id of the view just
     * dismissed.
     */
    private fun showTutorial() {
        builder = GuideView.Builder(activity)
                .setTitle("See who\'s viewed your profile.")
                .setContentText("Next!")
                .setGravity(GuideView.Gravity.center)
                .setDismissType(GuideView.DismissType.anywhere)
                .setTargetView(screenViews)
                .setGuideListener(object : GuideView.GuideListener {
                    override fun onDismiss(view: View) {
                        when (view.id) {
                            // The last step returns here, so no further guide is built and the
                            // tutorial ends.
                            R.id.customLocation -> return

                            // Retargets the shared builder. The guide that is actually shown is
                            // the one built after this when block.
                            R.id.screenSearch -> {
                                builder!!.setTargetView(customLocation)
                                        .setTitle("Change your location!")
                                        .setContentText("Done!")
                                        .build()
                            }

                            R.id.screenViews -> {
                                builder!!.setTargetView(getView()!!.findViewById<ImageView>(R.id.screenSearch))
                                        .setTitle("Filter those around you by\nage, status, etc.")
                                        .setContentText("Next!")
                                        .build()
                            }
                        }
                        // Reached by every branch except the final step. It builds a new guide
                        // from the builder's current target and shows it.
                        mGuideView = builder!!.build()
                        mGuideView!!.show()
                    }
                })


        mGuideView = builder!!.build()
        mGuideView!!.show()
    }

    /**
     * Appends live users to whichever adapter is current. Nothing is appended to the shown list
     * until setUsers has installed an adapter.
     */
    override fun setLiveUsers(users: List<HashMap<String, Any>>) {
        adapter.addLive(users)
    }

    /**
     * Receives each page from the presenter. When currentPage is 0, the response replaces the list
     * and rebinds Paginate; for a later page it is appended to the existing adapter. An empty page
     * ends paging.
     */
    override fun setUsers(
            users: List<HashMap<String, Any>>,
            usersLive: List<HashMap<String, Any>>,
            freeUsers: Int
    ) {
        Log.d("LogUser", ",freeUsers: " + freeUsers)
        // A stale or extra response after the end of results is dropped here. A reset path must
        // set currentPage to 0 before anything new is shown.
        if (currentPage == STOP_LOADING_INDEX) return

        if (currentPage > 0) {
            // Advances the counter and stores it, so the next onLoadMore asks for the following
            // page.
            currentPage++
            searchFields.put("currentPage", currentPage)
            adapter.add(users)
            adapter.addLive(usersLive)
            Log.d("LogItem", "currentPage > 0 size adapter: " + nearbyUsersList?.adapter?.itemCount + " page " + currentPage)
        } else {
            // A first page is arriving after an earlier list, so the old Paginate is unbound and a
            // new layout manager is installed before the new adapter goes in.
            if (paginate != null) {
                paginate!!.unbind()
                nearbyUsersList?.layoutManager =
                        StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
                (nearbyUsersList?.layoutManager as StaggeredGridLayoutManager).reverseLayout = false
            }
            currentPage++
            searchFields.put("currentPage", currentPage)
            // Fresh adapter over a copy of the users. The free-user count set next is what the
            // scroll listener reads.
            adapter = NearbyUserAdapter(ArrayList<HashMap<String, Any>>().apply { addAll(users) })
            adapter.addLive(usersLive)
            adapter.addFreeUsersCount(freeUsers)
            nearbyUsersList?.adapter = adapter
            // Paginate triggers onLoadMore when four or fewer items remain below the visible ones,
            // and appends its own loading row.
            paginate = Paginate.with(nearbyUsersList, callbacks)
                    .addLoadingListItem(true)
                    .setLoadingTriggerThreshold(4)
                    .setLoadingListItemCreator(CustomLoadingListItemCreator(nearbyUsersList))
                    .setLoadingListItemSpanSizeLookup(LoadingRowSpanLookup)
                    .build()

        }
        Log.d("LogItem", "size adapter: " + nearbyUsersList?.adapter?.itemCount + " page " + currentPage)
        // Both success paths end here: the load flag and the refresh spinner are cleared.
        isLoad = false
        gridHolder?.isRefreshing = false
        // An empty response ends paging, even on a first page. Later responses are ignored until
        // the next reset.
        if (users.isEmpty()) {
            currentPage = STOP_LOADING_INDEX
            isAllpages = true
            adapter.notifyDataSetChanged()
        } else {
            val noResultsView = view!!.findViewById<TextView>(R.id.noResults)
            // The no-results note is shown only while the app reports the user is under review and
            // fewer than 5 items are listed.
            noResultsView.visibility = if (BelrotiaApplication.getInstance().underReview() && adapter.itemCount < 5) View.VISIBLE else View.GONE
        }
    }

    override fun setUsers(users: List<HashMap<String, Any>>) {}

    /**
     * The error path also clears isLoad, so Paginate may call onLoadMore again. The message is
     * skipped when the fragment has no view.
     */
    override fun showMessage(message: String) {
        isLoad = false
        if (view == null) return
        Snackbar.make(
                view!!.findViewById<ConstraintLayout>(R.id.userGridContent),
                message,
                Snackbar.LENGTH_SHORT
        ).show()
    }

    override fun setBadge(result: Boolean) {}

    /**
     * Builds the filter dialog. Its controls start from the defaults below or from the last search
     * saved in searchFields, and it sends a new first-page request on search or clear.
     */
    private fun showFilterDialog() {
        val minAge = AtomicReference<Double?>(18.0)
        val maxAge = AtomicReference<Double?>(70.0)
        // Slider bounds for height. The height label compares the current values against them to
        // decide which text to show.
        val minHeight = 140.0
        val maxHeight = 220.0

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_refine_search, null)

        val dialog = Dialog(activity)
        dialog.setContentView(layout)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        val statusSpinner = layout.findViewById<NoDefaultSpinner>(R.id.statusSpinner)
        val tribeSpinner = layout.findViewById<NoDefaultSpinner>(R.id.tribeSpinner)
        val ethnicitySpinner = layout.findViewById<NoDefaultSpinner>(R.id.ethnicitySpinner)

        val sHeight = layout.findViewById<SeekBarRangedView>(R.id.sHeight)
        val clearButton = layout.findViewById<Button>(R.id.clearButton)
        val sAge = layout.findViewById<SeekBarRangedView>(R.id.sAge)
        val ageValue = layout.findViewById<TextView>(R.id.ageValue)
        val heightValue = layout.findViewById<TextView>(R.id.heightValue)

        val ageListener = AgeRangeListener(
                        this,
                        clearButton,
                        minAge,
                        maxAge,
                        ageValue
                )
        sAge.setOnSeekBarRangedChangeListener(ageListener)
        val heightListener = object : SeekBarRangedView.OnSeekBarRangedChangeListener {
            override fun onChanged(view: SeekBarRangedView, minValue: Double, maxValue: Double) {
                updateLayout(minValue, maxValue)
            }

            override fun onChanging(view: SeekBarRangedView, minValue: Double, maxValue: Double) {
                updateLayout(minValue, maxValue)
            }

            // Height label text. For example, 140–220 shows the "any" text, 140–180 shows " <
            // 180", 160–220 shows " > 160", and 150–190 shows "150 - 190". Any change also reveals
            // the clear button.
            private fun updateLayout(minValue: Double, maxValue: Double) {
                clearButton.visibility = View.VISIBLE
                if (minValue == minHeight && maxValue == maxHeight) {
                    heightValue.text = resources.getText(R.string.txt_any)
                } else if (minValue == minHeight && maxValue != maxHeight) {
                    heightValue.text = " < " + maxValue.toInt()
                } else if (minValue != minHeight && maxValue == maxHeight) {
                    heightValue.text = " > " + minValue.toInt()
                } else {
                    heightValue.text = "${minValue.toInt()} - ${maxValue.toInt()}"
                }
            }
        }
        sHeight.setOnSeekBarRangedChangeListener(heightListener)

        statusSpinner.adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.choices_status,
                android.R.layout.simple_list_item_1
        )
        tribeSpinner.adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.choices_tribe,
                android.R.layout.simple_list_item_1
        )
        ethnicitySpinner.adapter = ArrayAdapter.createFromResource(
                activity,
                R.array.choices_ethnicity,
                android.R.layout.simple_list_item_1
        )

        val listener = FilterSpinnerListener(clearButton)
        statusSpinner.onItemSelectedListener = listener
        tribeSpinner.onItemSelectedListener = listener
        ethnicitySpinner.onItemSelectedListener = listener

        // Restores each spinner to the position of the saved value in the resource array that
        // fills it.
        statusSpinner.setSelection(statuses.indexOf(searchFields["status"] ?: 0))
        tribeSpinner.setSelection(tribes.indexOf(searchFields["tribe"] ?: 0))
        ethnicitySpinner.setSelection(ethnicities.indexOf(searchFields["ethnicity"] ?: 0))

        // The search button writes all four range keys together, so the presence of
        // "ageGreaterThan" means all of them are set. Calling the listeners by hand then refreshes
        // both labels and shows the clear button.
        if (searchFields["ageGreaterThan"] != null) {
            sAge.selectedMinValue = searchFields["ageGreaterThan"].toString().toFloat()
            sAge.selectedMaxValue = searchFields["ageLessThan"].toString().toFloat()
            sHeight.selectedMinValue = searchFields["heightGreaterThan"].toString().toFloat()
            sHeight.selectedMaxValue = searchFields["heightLessThan"].toString().toFloat()
            ageListener.onChanged(sAge, sAge.selectedMinValue.toDouble(), sAge.selectedMaxValue.toDouble())
            heightListener.onChanged(sHeight, sHeight.selectedMinValue.toDouble(), sHeight.selectedMaxValue.toDouble())
        }

        layout.findViewById<LinearLayout>(R.id.btnCloseDialog)?.setOnClickListener(
                FilterDialogCloseListener(
                        dialog
                )
        )

        // Drops every filter, resets paging and requests the first unfiltered page, showing the
        // refresh spinner until setUsers arrives.
        clearButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {

                searchFields.clear()

                gridHolder?.isRefreshing = true
                Log.d("LogItem", "call clear")
                isAllpages = false
                currentPage = 0
                searchFields.put("currentPage", currentPage)
                presenter.update(searchFields)

                dialog.dismiss()
            }
        })
        val searchButton = layout.findViewById<Button>(R.id.searchButton)
        searchButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Slider values are stored as Ints. These keys are also what the dialog restores
                // from the next time it opens.
                searchFields.put("ageGreaterThan", sAge.selectedMinValue.toInt())
                searchFields.put("ageLessThan", sAge.selectedMaxValue.toInt())
                searchFields.put("heightLessThan", sHeight.selectedMaxValue.toInt())
                searchFields.put("heightGreaterThan", sHeight.selectedMinValue.toInt())

                searchFields.put("ethnicity", ethnicitySpinner.selectedItem)
                searchFields.put("tribe", tribeSpinner.selectedItem)
                searchFields.put("status", statusSpinner.selectedItem)
                Log.d("LogSearch", searchFields.toString())

                gridHolder?.isRefreshing = true
                Log.d("LogItem", "call LogSearch ")
                isAllpages = false
                currentPage = 0
                searchFields.put("currentPage", currentPage)
                presenter.update(searchFields)

                dialog.dismiss()
            }
        })

        // A transparent background and full-screen size let the dialog layout draw its own
        // backdrop across the whole window.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val wmlp = WindowManager.LayoutParams()
        val window: Window = dialog.window
        wmlp.copyFrom(window.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = wmlp
    }

    override fun finishActivity() {
    }

    /**
     * Detaching first means the presenter cannot call into this fragment once it is destroyed.
     */
    override fun onDestroy() {
        presenter.userListView = null
        super.onDestroy()
    }

    /**
     * Refreshes the title, avatar and no-results note from the current user. The update callbacks
     * also call it after changing the user.
     */
    override fun onResume() {
        super.onResume()

        try {
            // When the custom location name is null, the cast throws, and the catch below sets the
            // plain title.
            if (BelrotiaApplication.currentUser!!.get("customLocationName") as String != null) {
                setTitleText(getString(R.string.title_nearby) + " (" + BelrotiaApplication.currentUser!!.get("customLocationName") + ")")
            } else {
                setTitleText(getString(R.string.title_nearby))
            }
        } catch (ex: Exception) {
            setTitleText(getString(R.string.title_nearby))
        }

        try {
            val photo = BelrotiaApplication.currentUser!!.get("thumbnail") as? ParseFile
            if (currentProfileImg != null && photo != null) {
                Picasso.with(activity).load(photo.url).placeholder(R.drawable.ic_profile_default)
                        .into(currentProfileImg)
            }
        } catch (ex: Exception) {
        }

        // When review is true but at least 5 items are listed, the note keeps whatever visibility
        // it already had.
        try {
            val review = BelrotiaApplication.currentUser!!.get("underReview")
            val noResultsView = view!!.findViewById<TextView>(R.id.noResults)

            if (review == null) {
                noResultsView.visibility = View.GONE
            } else if (review == false) {
                noResultsView.visibility = View.GONE
            } else if (review == true && adapter.itemCount < 5) {
                noResultsView.visibility = View.VISIBLE
            }
        } catch (ex: Exception) {
        }

    }

    /**
     * Receivers are paired with onStop. While the fragment is stopped, neither update broadcasts
     * nor tutorial broadcasts are handled.
     */
    override fun onStart() {
        super.onStart()

        LocalBroadcastManager.getInstance(context!!).registerReceiver(broadCastReceiver,
                IntentFilter("BROADCAST_DEFAULT_MESSAGES_UPDATE")
        )
        LocalBroadcastManager.getInstance(context!!).registerReceiver(broadCastTutorialReceiver,
                IntentFilter(MainActivity.BROADCAST_TUTORIAL)
        )
    }

    override fun onStop() {
        super.onStop()

        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadCastReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadCastTutorialReceiver)
    }

    /**
     * Handles the update broadcast, including the one this fragment sends after a location change.
     * It resets paging, calls checkSelfie on the host MainActivity and requests the first page
     * with the current filters.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {

        override fun onReceive(contxt: Context?, intent: Intent?) {
            when (intent?.action) {
                "BROADCAST_DEFAULT_MESSAGES_UPDATE" -> {
                    Log.d("FAVLog", "update")
                    Log.d("LogItem", "call broadcastReceiver")

                    isAllpages = false
                    currentPage = 0
                    (activity as MainActivity).checkSelfie()
                    searchFields["currentPage"] = currentPage
                    presenter.update(searchFields)
                }
            }
        }
    }

    /**
     * Any broadcast matching the tutorial filter starts the guide from its first step.
     */
    private val broadCastTutorialReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            showTutorial()
        }
    }

    /**
     * Location dialog. Typed text drives the city results list. Picking a city sets a custom
     * location, and the reset button sends the device's last known position instead.
     */
    private fun showCustomLocationDialog() {
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_custom_location, null)

        val dialog = Dialog(activity)
        dialog.setContentView(layout)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        val clearButton = layout.findViewById<Button>(R.id.clearButton)
        val resetButton = layout.findViewById<Button>(R.id.resetButton)
        val cityEditText = layout.findViewById<EditText>(R.id.eCity)

        val resultCity = layout.findViewById<RecyclerView>(R.id.rvResultCity)
        resultCity.layoutManager = LinearLayoutManager(activity)

        val clickListener = object : CustomCityClickListener {
            // Hides the keyboard and clears the query before sending the chosen city id to the
            // server.
            override fun onClick(cityId: String) {
                val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(cityEditText.applicationWindowToken, 0)

                cityEditText.setText("")

                updateCustomLocation(cityId)
            }
        }
        resultCity.adapter = CitiesAdapter(listOf(), clickListener)


        cityEditText.addTextChangedListener(NearbyCityTextWatcher(cityEditText, resultCity))

        layout.findViewById<LinearLayout>(R.id.btnCloseDialog)?.setOnClickListener(
                LocationDialogDismissListener(
                        dialog
                )
        )
        clearButton.setOnClickListener(LocationDialogCloseListener(dialog))
        // Uses the device position. Nothing happens if the location permission is not granted or
        // no last location is known.
        resetButton.setOnClickListener {
            cityEditText.setText("")
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(cityEditText.applicationWindowToken, 0)
            getLocation()
        }

        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val wmlp = WindowManager.LayoutParams()
        val window: Window = dialog.window
        wmlp.copyFrom(window.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = wmlp
    }

    /**
     * Asks the cloud function "setCustomLocation" to apply the city. On success it replaces the
     * cached current user and broadcasts the update, which this fragment's receiver turns into a
     * reload while started. It then calls onResume so the title shows the new location name.
     */
    private fun updateCustomLocation(cityId: String) {
        val params = mapOf(Pair("customLocation", true), Pair("locationId", cityId))

        ParseCloud.callFunctionInBackground(
                "setCustomLocation",
                params,
                object : FunctionCallback<ParseUser> {
                    override fun done(data: ParseUser?, e: ParseException?) {
                        if (e == null) {
                            BelrotiaApplication.currentUser = data
                            // When the fragment has no activity, the callback returns here,
                            // skipping the broadcast, the message and the title refresh.
                            LocalBroadcastManager.getInstance(activity ?: return).sendBroadcast(Intent("BROADCAST_DEFAULT_MESSAGES_UPDATE"))

                            showMessage("Done")

                            onResume()

                        } else {
                            showMessage(e.localizedMessage.toString())
                            System.err.println(e.localizedMessage.toString())
                            e.printStackTrace()
                        }
                    }
                })
    }

    private fun getLocation() {
        // Only reads the location when permission is already granted. This method never requests
        // it.
        if (ContextCompat.checkSelfPermission(activity!!, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.lastLocation.addOnCompleteListener { task ->

                if (task.isSuccessful && task.result != null) {
                    try {
                        updateUserLocation(
                                ParseGeoPoint(
                                        task.result.latitude,
                                        task.result.longitude
                                )
                        )
                    } catch (ex: Exception) {

                    }
                }
            }
        }
    }

    /**
     * Sends the position to the cloud function "updateInfo". Success requires both no error and a
     * returned user, and then follows the same refresh steps as updateCustomLocation.
     */
    private fun updateUserLocation(result: ParseGeoPoint) {
        val parameters = HashMap<String, Any?>()
        parameters["location"] = result

        ParseCloud.callFunctionInBackground("updateInfo", parameters, object : FunctionCallback<ParseUser> {
            override fun done(data: ParseUser?, e: ParseException?) {
                if (e == null && data != null) {

                    BelrotiaApplication.currentUser = data
                    LocalBroadcastManager.getInstance(activity ?: return)
                        .sendBroadcast(Intent("BROADCAST_DEFAULT_MESSAGES_UPDATE"))

                    showMessage("Done")
                    onResume()

                } else if (e != null) {
                    showMessage(e.localizedMessage.toString())
                }
            }
        })
    }
}
