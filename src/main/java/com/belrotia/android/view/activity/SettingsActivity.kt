/*
 * Runs the settings screen: it asks a cloud function for the user's saved settings, shows them in
 * two spinners, and offers links, logout, profile-view lists, a premium subscription and location
 * controls. onCreate builds the views first, because showMessage anchors its Snackbar to a view in
 * the layout. mCheckout is started in onCreate and stopped in onDestroy, and onActivityResult
 * forwards billing results to it, which reach PurchaseListener. Cloud-function callbacks replace
 * BelrotiaApplication.currentUser with the returned user so the rest of the app sees fresh data.
 * Location updates go through a permission check and rationale loop, then read the fused last
 * location and send it to the server.
 */
package com.belrotia.android.view.activity

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.ArrayAdapter
import android.widget.TextView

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
import com.parse.ParseUser
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.util.CustomCityClickListener
import com.belrotia.android.view.BaseView
import com.belrotia.android.view.activity.registration.Registration5StepActivity
import com.belrotia.android.view.adapter.CitiesAdapter
import com.belrotia.android.view.adapter.PremiumAdapter

import me.relex.circleindicator.CircleIndicator

import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.ProductTypes
import org.solovyev.android.checkout.Purchase

class SettingsActivity : AppCompatActivity(), BaseView {
    /**
     * Inventory built from mCheckout in onCreate; stays null until then, so the force-unwrap in
     * onCreate relies on the assignment just before it.
     */
    var  mInventory : Inventory? = null



    override var headerButtons: RadioGroup? = null
    override var headerButtonRight: RadioButton? = null
    override var headerButtonLeft: RadioButton? = null

    /**
     * Anchors the Snackbar to the email-support row, so it only works after setContentView has
     * inflated that view.
     */
    override fun showMessage(message: String) {
        Snackbar.make(findViewById<TextView>(R.id.email_support), message, Snackbar.LENGTH_SHORT).show()
    }

    override fun showMessage(code: Int) {
    }

    override fun finishActivity() {
    }

    /**
     * Defers entirely to BaseView's default progress handling.
     */
    override fun showProgress(show: Boolean) {
        super.showProgress(show)
    }

    override var headerAction: ImageView? = null
    override var screenTitle: TextView? = null
    override var progressLoader: View? = null
    override var elements: List<View>? = null
    override var viewContext: Context? = null
    override var badge: TextView? = null

    /**
     * Billing checkout bound to this activity; it must be started before purchase flows or
     * inventories are used, and stopped in onDestroy.
     */
    var mCheckout: ActivityCheckout =  Checkout.forActivity(this, BelrotiaApplication.instance.billing)

    /**
     * Receives the result of the purchase flow created in onCreate, which mCheckout delivers via
     * onActivityResult.
     */
    inner class PurchaseListener: EmptyRequestListener<Purchase>() {
        val settings get() = this@SettingsActivity
        override fun onSuccess(purchase: Purchase) {
            Log.d("onSuccess", "onSuccess "+purchase.orderId)
            Log.d("PurchaseListenerLog", "onSuccess "+purchase.token)
            // Sends the purchase token as the "receipt" parameter to the upgradePremium cloud
            // function, passing this listener to UpgradePremiumCallback.
            ParseCloud.callFunctionInBackground("upgradePremium", mapOf(Pair("receipt",purchase.token)), UpgradePremiumCallback(this))
        }

        override fun onError(response: Int, e: Exception) {
        }
    }
     /**
      * Shows a full-screen dialog where the user either searches for a city to use as a custom
      * location or resets to the device's current location.
      */
     private fun showCustomLocationDialog() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_custom_location, null)
        val dialog = Dialog(this)

        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()


        val clear = dialogView.findViewById<Button>(R.id.clearButton)
        val reset = dialogView.findViewById<Button>(R.id.resetButton)
        val eCity =  dialogView.findViewById<EditText>(R.id.eCity)
        val rvResultCity =  dialogView.findViewById<RecyclerView>(R.id.rvResultCity)

        // The list starts empty and is filled by CityTextWatcher as the user types into eCity.
        rvResultCity.setLayoutManager(LinearLayoutManager(this));
        // Picking a city hides the keyboard, clears the search field and sends the chosen city id
        // to the server as the custom location.
        var customCityClickListener = object: CustomCityClickListener {
            override fun onClick(cityId: String) {

                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(eCity.applicationWindowToken, 0)
                eCity.setText("")
                updateCustomLocation(cityId)
            }
        }
        rvResultCity.adapter= CitiesAdapter(listOf(), customCityClickListener)
        eCity.addTextChangedListener(CityTextWatcher(eCity, rvResultCity))
        dialogView.findViewById<LinearLayout>(R.id.dialogContainer)?.setOnClickListener(CustomLocationDismissListener(dialog))
        clear.setOnClickListener(CustomLocationCloseListener(dialog))
        // Reset drops the typed search and falls back to the device location through the
        // permission-checked getLocation path.
        reset.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                eCity.setText("")
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(eCity.applicationWindowToken, 0)
                getLocation()
            }
        })
        // The window background is made transparent and the size widened only after show(), so the
        // layout's own background and full-screen size take effect.
        dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.getWindow().getAttributes())
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.getWindow().setAttributes(layoutParams)


    }
    /**
     * Shows a full-screen premium dialog with a paged feature carousel, an upgrade button, a terms
     * link and a tap-outside container that dismisses it.
     */
    private fun showPremiumDialog() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater.inflate(R.layout.dialog_premium, null)
        val dialog = Dialog(this)

        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        val viewPager = dialogView.findViewById<View>(R.id.view_pager) as ViewPager
        // The adapter is assigned before setViewPager so the indicator has pages to draw dots for.
        viewPager.adapter = PremiumAdapter()
        val indicator = dialogView.findViewById<CircleIndicator>(R.id.circle_indicator)
        indicator.setViewPager(viewPager)

        val upgrade = dialogView.findViewById<Button>(R.id.upgradeButton)

        upgrade.setOnClickListener(PremiumUpgradeClickListener(this, dialog))
        dialogView.findViewById<LinearLayout>(R.id.dialogContainer)?.setOnClickListener(PremiumDismissListener(dialog))
        dialogView.findViewById<Button>(R.id.termsButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse("http://app.example/terms/")
                startActivity(i)
            }
        })

        dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.getWindow().getAttributes())
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.getWindow().setAttributes(layoutParams)
    }
    /**
     * On every return to the screen the current user is re-fetched, so a user who is still flagged
     * as mid-setup is sent back to finish registration.
     */
    override fun onResume() {
        super.onResume()
        try {
            // getCurrentUser may return null; the resulting exception is caught by the outer try
            // and the refresh is skipped.
            ParseUser.getCurrentUser().fetchInBackground(object : GetCallback<ParseObject> {
                override fun done(obj: ParseObject?, e: ParseException?) {
                    // The callback runs even when the fetch fails, and it reads the cached current
                    // user rather than the fetched object.
                    BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
                    try {
                        // inSetup counts only when present and true; a missing field or a
                        // non-Boolean value (the cast throws, and the inner catch swallows it)
                        // leaves the user on this screen.
                        if (BelrotiaApplication.currentUser!!.get("inSetup") != null && BelrotiaApplication.currentUser!!.get("inSetup") as Boolean) {
                            val intent = Intent(this@SettingsActivity, Registration5StepActivity::class.java)
                            intent.putExtra("isResubmit", true)
                            startActivity(intent)
                            // finishAffinity clears this task's activities so back navigation
                            // cannot return to settings while setup is pending.
                            finishAffinity()
                        } }catch (e: Exception){}
                }
            })
        } catch (ex: Exception) {

        }


    }
    /**
     * Builds the settings screen, wires every row to its action, loads saved settings from the
     * server and starts billing; fusedLocationClient is assigned last, before any location request
     * can be made.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        loadAdmobBanner()
        screenTitle = findViewById<TextView>(R.id.screenTitle)
        val title = getString(R.string.title_settings)
        setTitleText(title)
        val editProfileText = findViewById<TextView>(R.id.edit_profile)
        editProfileText.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    startActivity(Intent(this@SettingsActivity, EditProfileActivity::class.java))
                }
            }
        )



        val privacyPolicyText = findViewById<TextView>(R.id.privacy_policy)
        privacyPolicyText.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID")
                    startActivity(i)
                }
            }
        )

        val profileGuidelinesText = findViewById<TextView>(R.id.profile_guidelines)
        profileGuidelinesText.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("http://app.example/profile-guideline/")
                    startActivity(i)
                }
            }
        )


        val termsText = findViewById<TextView>(R.id.terms)
        termsText.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("http://app.example/terms/")
                    startActivity(i)
                }
            }
        )

        val emailSupportText = findViewById<TextView>(R.id.email_support)
        emailSupportText.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // ACTION_SENDTO with a mailto URI limits the chooser to email apps, with the
                    // subject prefilled and an empty body.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "info@app.example", null))
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Support Request")
                    intent.putExtra(Intent.EXTRA_TEXT, "")
                    startActivity(Intent.createChooser(intent, "Send email..."))
                }
            }
        )


        // Profile views and "faved me" open the same activity; the isFav extra, false here and
        // true below, picks which list it shows.
        val profileViewsText = findViewById<TextView>(R.id.profile_views)
        profileViewsText.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(applicationContext, ProfileViewsActivity::class.java)
                    intent.putExtra("isFav", false)
                    startActivity(intent)
                }
            }
        )
        val favedMeText = findViewById<TextView>(R.id.faved_me)
        favedMeText.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(applicationContext, ProfileViewsActivity::class.java)
                    intent.putExtra("isFav", true)
                    startActivity(intent)
                }
            }
        )

        val logoutButton = findViewById<Button>(R.id.logoutButton)
        logoutButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Removing "user" from the installation and saving it detaches this device's
                    // installation from the account before logout.
                    val installation = ParseInstallation.getCurrentInstallation()
                    installation.remove("user")
                    installation.saveInBackground()

                    ParseUser.logOut()
                    // currentUser is reset to a fresh empty ParseUser rather than null, so later
                    // reads of it do not hit null.
                    BelrotiaApplication.currentUser = ParseUser()

                    val intent = Intent(applicationContext, LandingActivity::class.java)
                    startActivity(intent)
                    // Clears the whole task so the user cannot navigate back into signed-in
                    // screens.
                    finishAffinity()
                }
            }
        )

        val resetBlocksButton = findViewById<Button>(R.id.resetBlocksButton)
        resetBlocksButton.setOnClickListener(ResetBlocksClickListener(this))



        this.pushNotification = findViewById<Spinner>(R.id.notification)
        this.hideLocation = findViewById<Spinner>(R.id.hideLocation)
        // Spinner positions follow the order of the resource arrays; setPushSettings and
        // setLocationSetting rely on those positions.
        pushNotification?.adapter = ArrayAdapter.createFromResource(this, R.array.choices_push, android.R.layout.simple_list_item_1)
        hideLocation?.adapter = ArrayAdapter.createFromResource(this, R.array.choices_hide_location, android.R.layout.simple_list_item_1)

        // Without braces the condition only governs the visibility line: the button is hidden when
        // loadAd() returns false, but its click listener is always attached.
        if(!BelrotiaApplication.instance.loadAd())
        findViewById<Button>(R.id.upgradePremiumButton).visibility= View.GONE
        findViewById<Button>(R.id.upgradePremiumButton).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    showPremiumDialog()
                }
            })

        getSettings()

        // purchase code
        mCheckout.start()
        // mCheckout.start() on the line above must run before the purchase flow and inventory are
        // created here.
        mCheckout.createPurchaseFlow(PurchaseListener())
        mInventory = mCheckout.makeInventory()
        // Requests all existing purchases plus the subscription SKU details; the results go to
        // InventoryCallback.onLoaded.
        val subsPurchaseRequest = Inventory.Request.create()
            .loadAllPurchases()
            .loadSkus(ProductTypes.SUBSCRIPTION, "premium_subscription_11_95")
        mInventory!!.load(subsPurchaseRequest, InventoryCallback())
        // Assigned at the end of onCreate; getLocation reads this lateinit field and would throw
        // if it ran earlier.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    /**
     * Both spinners are null until onCreate finds them, so the settings setters use safe calls.
     */
    var pushNotification: Spinner? = null
    var hideLocation: Spinner? = null
    /**
     * Stops billing before the activity is destroyed, matching the start() in onCreate.
     */
    override fun onDestroy() {
        mCheckout.stop()
        super.onDestroy()
    }


    /**
     * First step of account removal: a confirmation dialog that only closes through its buttons,
     * since outside taps are disabled.
     */
    private fun showRemoveAccountDialog() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater.inflate(R.layout.dialog_remove_account_sure, null)
        val dialog = Dialog(this)

        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(false)

        dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val noButton = dialogView.findViewById<TextView>(R.id.cancelButton)
        noButton.setOnClickListener(RemoveAccountDismissListener(dialog))

        val yesButton = dialogView.findViewById<TextView>(R.id.yesButton)
        yesButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Hides the confirmation dialog before opening the reason dialog, so only one
                    // is on screen.
                    dialog.hide()
                    showReportRemoveAccount()
                }
            }
        )

        dialog.show()

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.getWindow().getAttributes())
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.getWindow().setAttributes(layoutParams)
    }

    /**
     * Second step of account removal: asks for a reason and hands the text field and dialog to
     * ReportRemoveAccountClickListener on OK.
     */
    private fun showReportRemoveAccount() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val dialogView = inflater.inflate(R.layout.dialog_report_remove_account, null)
        val dialog = Dialog(this)

        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(false)

        dialog.getWindow().setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val reasonText = dialogView.findViewById<EditText>(R.id.reason)
        val okButton = dialogView.findViewById<TextView>(R.id.okButton)

        okButton.setOnClickListener(ReportAccountClickListener(this, reasonText, dialog))

        val tvTitle = dialogView.findViewById<TextView>(R.id.title)
        // The title includes the username; if currentUser is null, String.format inserts "null".
        tvTitle.text = String.format(resources.getString(R.string.sorry_remove), BelrotiaApplication.currentUser?.username)

        dialog.show()

        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.getWindow().getAttributes())
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog.getWindow().setAttributes(layoutParams)
    }

    /**
     * Forwarding to mCheckout is required, or the purchase flow never reports to PurchaseListener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mCheckout.onActivityResult(requestCode, resultCode, data)
    }

    // get settings
    private fun getSettings() {
        val params = mapOf(Pair("", ""))

        // GetSettingsCallback receives this activity so it can apply the fetched values, for
        // example through setPushSettings and setLocationSetting.
        ParseCloud.callFunctionInBackground("getSettings", params, GetSettingsCallback(this))
    }

    /**
     * Spinner index last applied from the server's push setting.
     */
    var pushItem: Int = 0

    /**
     * Maps the server's push value to a spinner index, for example "onlywinks" to 2; any unknown
     * value falls back to 0, the "alwayson" position.
     */
    fun setPushSettings(pushSetting: String) {
        pushItem = when (pushSetting) {
            "alwayson" -> 0
            "alwaysoff" -> 1
            "onlywinks" -> 2
            "onlymessages" -> 3
            else -> 0
        }
        // Uses a safe call, so nothing is shown if the server answers before the spinner exists.
        pushNotification?.setSelection(pushItem)
    }

    /**
     * Spinner index last applied from the server's hide-location flag.
     */
    var locationItem: Int = 0

    /**
     * Index 0 means hidden and 1 means visible, so true selects 0; updateLocation uses the same
     * convention in reverse.
     */
    fun setLocationSetting( hideLocation: Boolean) {
        locationItem = if (hideLocation) 0 else 1
        this.hideLocation?.setSelection(locationItem)
    }

    // update push settings
    fun updatePushSetting(pushPos: Int) {
        // Inverse of setPushSettings, for example position 3 gives "onlymessages"; positions
        // outside 0 to 3 match no branch and keep the initial value.
        var pushSetting = ""

        when (pushPos) {
            0 -> pushSetting = "alwayson"
            1 -> pushSetting = "alwaysoff"
            2 -> pushSetting = "onlywinks"
            3 -> pushSetting = "onlymessages"
        }

        val params = mapOf(Pair("pushSetting", pushSetting))

        // Success shows "Done"; a failure is shown to the user and also logged with its stack
        // trace.
        ParseCloud.callFunctionInBackground("updateSettings", params, object: FunctionCallback<Void> {
            override fun done(result: Void?, err: ParseException?) {
                if (err == null) {
                    showMessage("Done")
                } else {
                    showMessage(err.localizedMessage.toString())
                    System.err.println(err.localizedMessage.toString())
                    err.printStackTrace()
                }
            }
        })
    }

    // set custom location
    private fun updateCustomLocation(customLocation: String) {
        // Marks the location as custom and sends the selected city id, as picked in the
        // custom-location dialog.
        val params = mapOf(Pair("customLocation",true), Pair("locationId",customLocation))
                ParseCloud.callFunctionInBackground("setCustomLocation", params, object: FunctionCallback<ParseUser> {

                    override fun done(user: ParseUser?, err: ParseException?) {
                        if (err == null) {
                            // The server returns the updated user, which replaces the shared
                            // current user.
                            BelrotiaApplication.currentUser = user
                            showMessage("Done")

                        } else {
                            showMessage(err.localizedMessage.toString())
                            System.err.println(err.localizedMessage.toString())
                            err.printStackTrace()
                        }
                    }
                })
        }



    // update location settings
    fun updateLocation(hideLocPos: Int) {

        // Position 0 sends hideLocation = true and any other position sends false, matching
        // setLocationSetting.
        val params = mapOf(Pair("hideLocation",hideLocPos == 0))
        ParseCloud.callFunctionInBackground("updateSettings", params, object: FunctionCallback<Void> {
            override fun done(result: Void?, err: ParseException?) {
                if (err == null) {
                    showMessage("Done")

                } else {
                    showMessage(err.localizedMessage.toString())
                }
            }
        })
    }

    /**
     * The banner listener is always attached, but an ad is only requested when loadAd() returns
     * true.
     */
    private fun loadAdmobBanner() {
        var adView = findViewById<View>(R.id.adView) as AdView

        val adRequest = AdRequest.Builder()
                .build()
        if(BelrotiaApplication.instance.loadAd())
            adView.loadAd(adRequest)

        adView.setAdListener(
            AdmobBannerListener(
                adView
            )
        )
    }

    // get last location
    private fun getLocation() {
        // Without fine-location permission, this starts the request or rationale flow instead;
        // onRequestPermissionsResult calls getLocation again once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission()

        } else {
            fusedLocationClient.lastLocation
                    .addOnCompleteListener(object: OnCompleteListener<Location> {
                        override fun onComplete(task: Task<Location>) {
                            // lastLocation can complete with a null result when no fix is cached;
                            // then nothing is updated.
                            if (task.isSuccessful && task.result != null) {
                                try {
                                    // Sets the point on the local user first, then sends it to the
                                    // server; if currentUser is null the !! throws and the catch
                                    // drops the whole update.
                                    BelrotiaApplication.currentUser!!.put("location", ParseGeoPoint(task.result.latitude, task.result.longitude))
                                    updateUserLocation(ParseGeoPoint(task.result.latitude, task.result.longitude))
                                } catch (ex: Exception) {
                                }
                            }
                        }
                    })
        }
    }

    /**
     * When explain is true and the platform says a rationale should be shown, the explanation
     * dialog appears first; its OK button calls back with explain = false so the request is made
     * without looping.
     */
    private fun requestLocationPermission(explain: Boolean = true) {
        if (explain && ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            explainPermissions()
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                RegistrationActivity.PERMISSION_FINE_LOCATION)
        }
    }

    /**
     * The negative button closes the settings screen instead of asking again.
     */
    private fun explainPermissions() {
        AlertDialog.Builder(this)
                .setTitle(R.string.permission_location)
                .setMessage(R.string.permission_location_explaination)
                .setPositiveButton(R.string.ok, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        requestLocationPermission(false)
                    }
                })
                .setNegativeButton(R.string.action_exit_belrotia, object: DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        finish()
                    }
                })
                .show()
    }

    /**
     * Any empty or denied result brings the explanation back, whatever the request code; only a
     * grant with the matching code reads the location.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.isEmpty()) {
            explainPermissions()
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            explainPermissions()
        } else if (requestCode == RegistrationActivity.PERMISSION_FINE_LOCATION) {
            getLocation()
        }
    }

    // update user location
    private fun updateUserLocation(location: ParseGeoPoint) {
        // Sends the point to the updateInfo cloud function; failures and null users are ignored
        // without a message.
        val params = mapOf(Pair("location", location))

        ParseCloud.callFunctionInBackground("updateInfo", params, object:FunctionCallback<ParseUser> {
            override fun done(user: ParseUser?, err: ParseException?) {
                if (err == null && user != null) {
                    BelrotiaApplication.currentUser = user
                    // A local broadcast lets in-app listeners for this action refresh once the
                    // location has changed.
                    val intent = Intent("BROADCAST_DEFAULT_MESSAGES_UPDATE")
                    LocalBroadcastManager.getInstance(this@SettingsActivity).sendBroadcast(intent)
                    showMessage("Done")

                }
            }
        })
    }

    /**
     * Fused location client, initialised at the end of onCreate.
     */
    private lateinit var fusedLocationClient : FusedLocationProviderClient

    /**
     * Receives the purchase and SKU data loaded in onCreate; onLoaded does nothing with it.
     */
    private inner class InventoryCallback: Inventory.Callback {

        override fun onLoaded(products: Inventory.Products) {

        }

    }
}
