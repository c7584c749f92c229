/*
 * Runs the app's main screen: a tabbed ViewPager with custom tab icons, plus the dialogs,
 * coachmark tour, location upload and subscription billing built around it. onCreate builds the
 * tabs, links the Parse installation to the signed-in user, starts the Checkout billing session,
 * and then shows either the profile dialog (when launched with isFirst) or the coachmark tour.
 * Each onResume re-fetches the user to check whether a new selfie is needed, sends the device
 * location through the updateInfo cloud function, refreshes the chat-tab badge and decides on the
 * banner ad. Local broadcasts received between onStart and onStop trigger the same selfie, badge
 * and premium checks, and a finished purchase goes to upgradePremium before the banner is
 * re-evaluated.
 */
package com.belrotia.android.view.activity

import android.Manifest
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.parse.FunctionCallback
import com.parse.GetCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParsePush
import com.parse.ParseUser
import com.parse.SaveCallback
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.view.BaseView
import com.belrotia.android.view.NoDefaultSpinner
import com.belrotia.android.view.activity.registration.Registration5StepActivity
import com.belrotia.android.view.adapter.MainPageAdapter
import com.belrotia.android.view.adapter.PremiumAdapter

import kotlinx.android.synthetic.main.activity_main.*

import me.relex.circleindicator.CircleIndicator

import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.Purchase

import smartdevelop.ir.eram.showcaseviewlib.GuideView

/**
 * Supplies the view references that BaseView's default methods work on; only progressLoader and
 * elements are assigned here, so the header fields keep their null start values.
 */
class MainActivity : AppCompatActivity(), BaseView {
    companion object {
        /**
         * Action of the local broadcast sent when the last coachmark of the tour is dismissed.
         */
        val BROADCAST_TUTORIAL = "BROADCAST_TUTORIAL"
    }

    override var progressLoader: View? = null
    override var badge: TextView? = null
    override var headerButtons: RadioGroup? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null
    override var headerAction: ImageView? = null
    override var screenTitle: TextView? = null
    override var viewContext: Context? = this
    override var elements: List<View>? = null
    /**
     * Kept in a field so a later showResubmitDialog call can dismiss a dialog that is still on screen
     * before it builds a new one.
     */
    var dialogResubmit: Dialog? = null

    /**
     * Assigned in onCreate; getLocation reads it, so it must not run before onCreate.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    override fun setTitleText(title: String) {
        super.setTitleText(title)
    }

    override fun showProgress(active: Boolean) {
        super.showProgress(active)
    }

    /**
     * Filled in onCreate from mCheckout.makeInventory(); the loaded products are delivered to
     * InventoryCallback.
     */
    var mInventory: Inventory? = null
    /**
     * Created when the activity object is constructed, from the application's shared billing
     * object. start() in onCreate must run before the purchase flow or inventory is used, and
     * onDestroy calls stop().
     */
    var mCheckout: ActivityCheckout = Checkout.forActivity(this, BelrotiaApplication.instance.billing)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        elements = listOf(findViewById(R.id.contentFrame))
        progressLoader = findViewById(R.id.progressBar)
        // The adapter is set before setupWithViewPager so TabLayout creates one tab per adapter
        // page; the loop below then gives each of those tabs a custom view.
        viewPager.adapter = MainPageAdapter(supportFragmentManager)
        viewPager.currentItem = MainPageAdapter.PAGE_MAIN
        pagerTabs.setupWithViewPager(viewPager)
        for (page in 0 until MainPageAdapter.PAGES.size) {
            // The view is inflated with no parent because TabLayout attaches it itself when it
            // becomes the tab's customView.
            val customTab = layoutInflater.inflate(R.layout.tab_main, null)
            val icon = customTab.findViewById<ImageView>(R.id.tabIcon)
            icon?.setImageResource(MainPageAdapter.ICONS[page])
            pagerTabs.getTabAt(page)?.customView = customTab
            // Only the PAGE_MAIN tab starts at full opacity; every other icon starts at 0.5 until
            // the listener below changes it.
            if (page != MainPageAdapter.PAGE_MAIN)
                pagerTabs.getTabAt(page)?.customView?.findViewById<ImageView>(R.id.tabIcon)?.alpha = 0.5f
        }
        // dim the icons of the tabs that are not selected
        pagerTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.tabIcon)?.alpha = 1f
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<ImageView>(R.id.tabIcon)?.alpha = 0.5f
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        // Selects the tab explicitly so the TabLayout selection matches the pager page set above.
        pagerTabs.getTabAt(MainPageAdapter.PAGE_MAIN)?.select()

        // This runs only when a Parse user is signed in. It stores that user on the device
        // installation and subscribes to a push channel with a no-op callback.
        if (ParseUser.getCurrentUser() != null) {
            //SAVE A PARSE INSTALLATION
            ParseInstallation.getCurrentInstallation().apply {
                put("user", ParseUser.getCurrentUser())
                saveInBackground()
            }
            ParsePush.subscribeInBackground("", SaveCallback { })
        }

        // Order matters: the session is started first, then the purchase flow that
        // showPremiumDialog later reads through mCheckout.purchaseFlow is created, then the
        // inventory.
        mCheckout.start()
        mCheckout.createPurchaseFlow(PurchaseListener())
        mInventory = mCheckout.makeInventory()
        // Asks for all existing purchases plus the one subscription SKU of the "subs" product
        // type; the result arrives in InventoryCallback.onLoaded.
        mInventory!!.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus("subs", "premium_subscription_11_95"), InventoryCallback())

        // The isFirst extra chooses the profile dialog over the tour. Otherwise the tour shows
        // when the hasSeenMainCoachmarks flag is missing or false. If currentUser is null, the !!
        // throws and the catch skips the tour.
        if (intent.getBooleanExtra("isFirst", false))
            showUpdateProfileDialog()
        else
            try {
                if (BelrotiaApplication.currentUser!!.get("hasSeenMainCoachmarks") == null) {
                    showTutorial()
                } else {
                    if (!(BelrotiaApplication.currentUser!!.get("hasSeenMainCoachmarks") as Boolean))
                        showTutorial()
                }
            } catch (e: Exception) {
                //safe call
            }
    }

    /**
     * One builder is reused for every tour step; each dismissal points it at the next tab and
     * builds a new GuideView from it.
     */
    private var builder: GuideView.Builder? = null
    private var mGuideView: GuideView? = null

    /**
     * The seen flag is sent to updateInfo before the first coachmark is shown, and its result is
     * ignored, so the flag is requested no matter how far the user gets through the tour.
     */
    internal fun showTutorial() {
        //UPDATE CURRENT USER
        ParseCloud.callFunctionInBackground("updateInfo", mapOf("hasSeenMainCoachmarks" to true), FunctionCallback<Any> { _, _ -> })

        //SHOW FIRST TUTORIAL COACHMARK
        builder = GuideView.Builder(this)
                .setTitle("See people nearby you.")
                .setContentText("Next!")
                .setGravity(GuideView.Gravity.center)
                .setDismissType(GuideView.DismissType.anywhere)
                .setTargetView(pagerTabs.getTabAt(MainPageAdapter.PAGE_MAIN)?.customView)
                .setGuideListener(object : GuideView.GuideListener {
                    // The dismissed view is compared with each tab's custom view to step through
                    // the main tab, then favourites, then chat. After a matching branch retargets the
                    // builder, control falls through to the build-and-show below; the build()
                    // results inside the branches are discarded.
                    override fun onDismiss(view: View?) {
                        when (view) {
                            pagerTabs.getTabAt(MainPageAdapter.PAGE_MAIN)?.customView -> builder!!.setTargetView(pagerTabs.getTabAt(MainPageAdapter.PAGE_FAVORITES)?.customView).setTitle("See people you've favourited.").setContentText("Next!").build()
                            pagerTabs.getTabAt(MainPageAdapter.PAGE_FAVORITES)?.customView -> builder!!.setTargetView(pagerTabs.getTabAt(MainPageAdapter.PAGE_CHAT)?.customView).setTitle("View your chats and notifications.").setContentText("Next!").build()
                            // Last step: the broadcast is sent and the early return stops any
                            // further coachmark from being built.
                            pagerTabs.getTabAt(MainPageAdapter.PAGE_CHAT)?.customView -> {
                                LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(Intent(BROADCAST_TUTORIAL))
                                return
                            }
                        }

                        mGuideView = builder!!.build()
                        mGuideView!!.show()
                    }

                })

        //DISPLAY COACHMARK
        mGuideView = builder!!.build()
        mGuideView!!.show()
    }

    /**
     * Toggles the dot on the chat tab; GONE rather than INVISIBLE means the hidden dot
     * takes up no space.
     */
    private fun hasMessage(hasMsg: Boolean) {
        if (hasMsg) {
            //set has message
            pagerTabs.getTabAt(MainPageAdapter.PAGE_CHAT)?.customView?.findViewById<ImageView>(R.id.imgBadge)?.visibility = View.VISIBLE
        } else {
            //set no message
            pagerTabs.getTabAt(MainPageAdapter.PAGE_CHAT)?.customView?.findViewById<ImageView>(R.id.imgBadge)?.visibility = View.GONE
        }
    }

    /**
     * Called on every resume and again after a successful purchase. If BelrotiaApplication.loadAd()
     * returns false, no ad is requested and the banner is hidden; a failed load also hides it.
     */
    fun loadAdmobBanner() {
        val mAdView = findViewById<View>(R.id.adView) as AdView
        val adRequest = AdRequest.Builder().build()

        if (BelrotiaApplication.instance.loadAd()) {
            mAdView.loadAd(adRequest)

            mAdView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    mAdView.visibility = View.GONE
                }
            }
        } else {
            mAdView.visibility = View.GONE
        }
    }

    /**
     * Overload for string resources: resolves the id, then goes through the String version so
     * BaseView applies the title.
     */
    fun setTitleText(titleId: Int) {
        setTitleText(getString(titleId))
    }

    override fun showMessage(code: Int) {
        showMessage(getString(code))
    }

    /**
     * The Snackbar is anchored to contentFrame, the same view given to BaseView as its only
     * element.
     */
    override fun showMessage(message: String) {
        Snackbar.make(contentFrame, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * Refreshes the current user and asks for a new selfie while the account is in setup
     */

    fun checkSelfie() {

        Log.e("onPushReceive", "resubmit your verification checkSelfie")
        try {
            // The fetch refreshes the cached Parse user. Its callback ignores both the result and
            // the error and copies getCurrentUser into BelrotiaApplication.currentUser. The dialog
            // appears only when inSetup is exactly true; a missing or false value does nothing.
            ParseUser.getCurrentUser().fetchInBackground(GetCallback<ParseObject> { _, _ ->
                BelrotiaApplication.currentUser = ParseUser.getCurrentUser()

                try {
                    if (BelrotiaApplication.currentUser!!.get("inSetup") != null)
                        if (BelrotiaApplication.currentUser!!.get("inSetup") as Boolean)
                            showResubmitDialog()
                } catch (e: Exception) { // FALL BACK SAFETY CALL
                }
            })

        } catch (e: Exception) {
            //SAFETY CHECK
        }

    }

    /**
     * Any earlier dialog still showing is dismissed before a new one replaces the
     * field. Because it cannot be cancelled, the yes button is the only way out.
     */
    private fun showResubmitDialog() {
        val layoutInflaterAndroid = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = layoutInflaterAndroid.inflate(R.layout.dialog_resubmit_selfie, null)

        if (dialogResubmit != null && dialogResubmit!!.isShowing)
            dialogResubmit!!.dismiss()

        dialogResubmit = Dialog(this)
        dialogResubmit!!.setContentView(mView)
        dialogResubmit!!.setCanceledOnTouchOutside(false)
        dialogResubmit!!.setCancelable(false)

        dialogResubmit!!.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val btnYes = mView.findViewById<TextView>(R.id.yesButton)

        btnYes.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Opens the registration step with isResubmit=true. finishAffinity closes this
                // activity and those below it in the task, so pressing back does not return here.
                val intent = Intent(this@MainActivity, Registration5StepActivity::class.java)
                intent.putExtra("isResubmit", true)
                this@MainActivity.startActivity(intent)
                this@MainActivity.finishAffinity()
                dialogResubmit!!.dismiss()
            }
        })

        dialogResubmit!!.show()

        // Copies the shown dialog's window attributes and widens it to full screen width; the
        // height stays as the layout sets it.
        val lp = WindowManager.LayoutParams()
        val window = dialogResubmit!!.getWindow()
        lp.copyFrom(window.getAttributes())
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        window.setAttributes(lp)

    }

    /**
     * Runs on every return to the foreground: the selfie check, then the location upload, then the
     * badge refresh, then the banner decision.
     */
    override fun onResume() {
        super.onResume()
        checkSelfie()
        getLocation()
        checkHasMessages()
        loadAdmobBanner()
    }

    /**
     * Each receiver registered here is removed in onStop, so broadcasts sent while the activity is
     * stopped are not delivered to it.
     */
    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(this).registerReceiver(broadCastSelfie,
                IntentFilter("BROADCAST_RESUBMIT_PHOTO")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(broadCastReceiver,
                IntentFilter("BROADCAST_DEFAULT_MESSAGES_UPDATE")
        )

        LocalBroadcastManager.getInstance(this).registerReceiver(broadCastPremiumReceiver,
                IntentFilter("BROADCAST_DEFAULT_SHOW_PREMIUM")
        )
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastSelfie)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastPremiumReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
    }

    /**
     * Registered in onStart for BROADCAST_DEFAULT_MESSAGES_UPDATE, which updateUserLocation sends
     * after the server accepts a new location, so the badge is refreshed.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            when (intent?.action) {
                "BROADCAST_DEFAULT_MESSAGES_UPDATE" -> checkHasMessages()
                "BROADCAST_DEFAULT_BADGE_UPDATE" -> checkHasMessages()
                "BROADCAST_DEFAULT_SHOW_PREMIUM" -> checkPremium()
            }
        }
    }

    private val broadCastPremiumReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            when (intent?.action) {
                "BROADCAST_DEFAULT_SHOW_PREMIUM" -> checkPremium()
            }
        }
    }

    /**
     * Tied to BROADCAST_RESUBMIT_PHOTO; each broadcast re-runs the fetch in checkSelfie, which may
     * open the resubmit dialog.
     */
    private val broadCastSelfie = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            Log.e("onPushReceive", "resubmit your verification GOT1 " + intent?.action)
            when (intent?.action) {
                "BROADCAST_RESUBMIT_PHOTO" -> checkSelfie()
            }
        }
    }

    /**
     * The premium offer is shown only when BelrotiaApplication.loadAd() is true, the same condition
     * that decides whether the banner is loaded.
     */
    private fun checkPremium() {
        if (BelrotiaApplication.instance.loadAd()) {
            showPremiumDialog()
        }
    }

    /**
     * Any count above zero shows the dot; zero or a negative count hides it.
     */
    private fun checkHasMessages() {
        if (BelrotiaApplication.getBadgeCount() > 0) {
            hasMessage(true)
        } else {
            hasMessage(false)
        }
    }

    /**
     * Skips the upload when the user already has customLocationName, or when currentUser is null
     * (the !! throws and the catch returns). Without permission it asks for it, and
     * onRequestPermissionsResult calls back here once it is granted.
     */
    private fun getLocation() {
        try {
            // check if already available
            if (BelrotiaApplication.currentUser!!.get("customLocationName") != null)
                return
        } catch (e: Exception) {
            return
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            requestLocationPermission()
        } else {
            fusedLocationClient.lastLocation.addOnCompleteListener(object : OnCompleteListener<Location> {
                override fun onComplete(task: Task<Location>) {
                    // lastLocation can complete with a null result, for example when no fix is
                    // cached; then nothing is updated. Otherwise the point is sent to the server
                    // through updateUserLocation, whose answer replaces the local user.
                    if (task.isSuccessful && task.result != null) {
                        try {
                            updateUserLocation(ParseGeoPoint(task.result.latitude, task.result.longitude))
                        } catch (e: Exception) {
                            //SAFETY CALL
                        }
                    }
                }
            })
        }
    }

    /**
     * On success the returned user replaces BelrotiaApplication.currentUser, and the MESSAGES_UPDATE
     * broadcast makes broadCastReceiver refresh the badge. Errors are ignored.
     */
    private fun updateUserLocation(result: ParseGeoPoint) {
        ParseCloud.callFunctionInBackground("updateInfo", mapOf("location" to result), object : FunctionCallback<ParseUser> {
            override fun done(user: ParseUser?, e: ParseException?) {
                if (e == null && user != null) {
                    BelrotiaApplication.currentUser = user
                    LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(Intent("BROADCAST_DEFAULT_MESSAGES_UPDATE"))
                }
            }
        })
    }

    /**
     * displayError defaults to true. explainPermissions passes false, so its OK button goes
     * straight to the system prompt instead of opening the rationale dialog again.
     */
    private fun requestLocationPermission(displayError: Boolean = true) {
        if (displayError && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // if you want to show error e.g. dialog explaining what will happen
            explainPermissions()

        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), RegistrationActivity.PERMISSION_FINE_LOCATION)
        }
    }

    /**
     * OK asks for permission again; the negative button closes this activity.
     */
    private fun explainPermissions() {
        AlertDialog.Builder(this)
                .setTitle(R.string.permission_location)
                .setMessage(R.string.permission_location_explaination)
                .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        requestLocationPermission(false)
                    }
                })
                .setNegativeButton(R.string.action_exit_belrotia, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, i: Int) {
                        finish()
                    }
                })
                .show()
    }

    /**
     * Dialog asking the user to complete the profile
     */
    private fun showUpdateProfileDialog() {
        val layoutInflaterAndroid = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = layoutInflaterAndroid.inflate(R.layout.dialog_update_profile, null)

        val dialog = Dialog(this@MainActivity)
        dialog.setContentView(mView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()

        val spinnerHeight = mView.findViewById<NoDefaultSpinner>(R.id.spinnerHeight)
        val spinnerWeight = mView.findViewById<NoDefaultSpinner>(R.id.spinnerWeight)
        val spinnerEthnic = mView.findViewById<NoDefaultSpinner>(R.id.spinnerEthnic)
        val spinnerTribe = mView.findViewById<NoDefaultSpinner>(R.id.spinnerTribe)
        val spinnerSexuality = mView.findViewById<NoDefaultSpinner>(R.id.spinnerSexuality)
        val spinnerStatus = mView.findViewById<NoDefaultSpinner>(R.id.spinnerStatus)
        val txtName = mView.findViewById<EditText>(R.id.txtName)
        val btnSave = mView.findViewById<Button>(R.id.saveButton)

        // send the chosen profile values and close the dialog
        btnSave.setOnClickListener {
            val params = HashMap<String, Any>()
            spinnerStatus.selectedItem?.let { params["status"] = it.toString() }
            spinnerHeight.selectedItem?.let { params["height"] = it.toString() }
            spinnerWeight.selectedItem?.let { params["weight"] = it.toString() }
            spinnerEthnic.selectedItem?.let { params["ethnicity"] = it.toString() }
            spinnerSexuality.selectedItem?.let { params["sexuality"] = it.toString() }
            spinnerTribe.selectedItem?.let { params["tribe"] = it.toString() }
            if (txtName.text.isNotBlank())
                params["name"] = txtName.text.toString()
            ParseCloud.callFunctionInBackground("updateInfo", params, FunctionCallback<ParseUser> { user, e ->
                if (e == null && user != null)
                    BelrotiaApplication.currentUser = user
            })
            dialog.dismiss()
        }

        // Each spinner gets its choices only after dialog.show(); the ethnicity, sexuality, status
        // and tribe lists come from string-array resources.
        if (spinnerEthnic != null) {
            val spinnerArrayAdapter = ArrayAdapter.createFromResource(this@MainActivity, R.array.choices_ethnicity, android.R.layout.simple_list_item_1)

            spinnerEthnic.adapter = spinnerArrayAdapter
        }

        if (spinnerHeight != null) {
            val spinnerHeightArray: MutableList<String> = ArrayList()
            (140..220).mapTo(spinnerHeightArray) { it.toString() }
            val spinnerArrayAdapter = ArrayAdapter<String>(this@MainActivity, android.R.layout.simple_list_item_1, spinnerHeightArray)
            spinnerHeight.adapter = spinnerArrayAdapter
        }

        if (spinnerWeight != null) {
            val spinnerWeightArray: MutableList<String> = ArrayList()
            (100..300).mapTo(spinnerWeightArray) { it.toString() }
            val spinnerArrayAdapter = ArrayAdapter<String>(this@MainActivity, android.R.layout.simple_list_item_1, spinnerWeightArray)
            spinnerWeight.adapter = spinnerArrayAdapter
        }

        if (spinnerSexuality != null) {
            val spinnerArrayAdapter = ArrayAdapter.createFromResource(this@MainActivity, R.array.choices_sexuality, android.R.layout.simple_list_item_1)
            spinnerSexuality.adapter = spinnerArrayAdapter
        }

        if (spinnerStatus != null) {
            val spinnerArrayAdapter = ArrayAdapter.createFromResource(this@MainActivity, R.array.choices_status, android.R.layout.simple_list_item_1)
            spinnerStatus.adapter = spinnerArrayAdapter
        }

        if (spinnerTribe != null) {
            val spinnerArrayAdapter = ArrayAdapter.createFromResource(this@MainActivity, R.array.choices_tribe, android.R.layout.simple_list_item_1)
            spinnerTribe.adapter = spinnerArrayAdapter
        }

        // The transparent background lets the layout's own shape show; the attributes below
        // stretch the dialog to fill the screen in both directions.
        dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        var lp = WindowManager.LayoutParams()
        val window = dialog.getWindow()
        lp.copyFrom(window.getAttributes())
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.setAttributes(lp)
    }

    /**
     * Only touches outside are blocked here; setCancelable is not called, so the dialog keeps the
     * Dialog default and the back key can still close it.
     */
    private fun showPremiumDialog() {
        val layoutInflaterAndroid = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = layoutInflaterAndroid.inflate(R.layout.dialog_premium, null)

        val dialog = Dialog(this@MainActivity)
        dialog.setContentView(mView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()

        val viewPager = mView.findViewById<ViewPager>(R.id.view_pager)

        // The indicator is bound after the pager gets its adapter, so it draws one dot per
        // PremiumAdapter page.
        viewPager.adapter = PremiumAdapter()
        (mView.findViewById<View>(R.id.circle_indicator) as CircleIndicator).setViewPager(viewPager)

        // start the subscription purchase
        mView.findViewById<Button>(R.id.upgradeButton).setOnClickListener {
            dialog.dismiss()
            mCheckout.whenReady(object : Checkout.EmptyListener() {
                override fun onReady(requests: BillingRequests) {
                    requests.purchase("subs", "premium_subscription_11_95", null, mCheckout.purchaseFlow)
                }
            })
        }

        // Tapping this layout closes the offer and starts the tour unless hasSeenMainCoachmarks is
        // true; a missing flag also starts it.
        mView.findViewById<LinearLayout>(R.id.linearLayout)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                if (BelrotiaApplication.currentUser!!.get("hasSeenMainCoachmarks") != null)
                    if (BelrotiaApplication.currentUser!!.get("hasSeenMainCoachmarks") as Boolean)
                        return
                showTutorial()
            }
        })

        // Opens the legal terms page in whichever app handles ACTION_VIEW for that web address.
        mView.findViewById<Button>(R.id.termsButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/legal/"))
                this@MainActivity.startActivity(browserIntent)
            }
        })

        dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val lp = WindowManager.LayoutParams()
        val window = dialog.getWindow()
        lp.copyFrom(window.getAttributes())
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.setAttributes(lp)
    }

    /**
     * The billing session is stopped before the superclass tears the activity down.
     */
    override fun onDestroy() {
        mCheckout.stop()
        super.onDestroy()
    }

    /**
     * Forwarded to Checkout so the result of the purchase flow's billing screen reaches
     * PurchaseListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mCheckout.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * An empty result (the request was interrupted) or a denied first permission reopens the
     * rationale dialog. Only a grant under PERMISSION_FINE_LOCATION re-runs getLocation.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            grantResults.isEmpty() -> explainPermissions()
            grantResults[0] == PackageManager.PERMISSION_DENIED -> explainPermissions()
            else -> when (requestCode) {
                RegistrationActivity.PERMISSION_FINE_LOCATION -> getLocation()
            }
        }
    }

    /**
     * The purchase token is sent to upgradePremium as the receipt. On success the returned user
     * replaces currentUser and the banner is re-evaluated; on failure nothing changes.
     */
    inner class PurchaseListener : EmptyRequestListener<Purchase>() {
        val mainActivity get() = this@MainActivity
        override fun onSuccess(purchase: Purchase) {
            ParseCloud.callFunctionInBackground("upgradePremium", mapOf("receipt" to purchase.token), FunctionCallback<ParseUser> { user, e ->
                if (e == null && user != null) {
                    BelrotiaApplication.currentUser = user
                    loadAdmobBanner()
                }
            })
        }

        /**
         * Purchase errors, including a cancelled flow, produce no message and no state change.
         */
        override fun onError(response: Int, e: Exception) {

        }
    }

    private inner class InventoryCallback : Inventory.Callback {

        override fun onLoaded(products: Inventory.Products) {
        }
    }

    override fun finishActivity() {

    }
}
