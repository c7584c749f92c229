/*
 * Hosts a one-to-one chat screen. It reads the other user's id from the launching intent, hands it
 * to a ConversationPresenter, and renders the presenter's callbacks (setMessages, addMessage,
 * showMessage, setCall, finishActivity) into a RecyclerView backed by MessagingAdapter. Outgoing
 * content takes several routes: typed text, cropped photos, picked places and recorded videos.
 * Most of these go out via startActivityForResult and come back through onActivityResult, where
 * they become Parse files or geo points for presenter.sendMessage. A billing checkout runs from
 * onCreate to onDestroy, and local broadcasts registered between onStart and onStop trigger a
 * message reload or a re-check of the user's setup state.
 */
package com.belrotia.android.view.activity

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.location.places.ui.PlacePicker
import com.parse.GetCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseUser
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.ConversationPresenter
import com.belrotia.android.presentation.ConversationPresenterImpl
import com.belrotia.android.util.FileUtils
import com.belrotia.android.util.GenericFileProvider
import com.belrotia.android.util.camera.CameraActivity
import com.belrotia.android.view.ConversationView
import com.belrotia.android.view.activity.registration.Registration5StepActivity
import com.belrotia.android.view.adapter.MessagingAdapter
import com.belrotia.android.view.adapter.PremiumAdapter
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import me.relex.circleindicator.CircleIndicator

import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.ProductTypes
import org.solovyev.android.checkout.Purchase

import smartdevelop.ir.eram.showcaseviewlib.GuideView

/**
 * Implements ConversationView so the presenter can drive this screen. Of the overridden view
 * handles, this class assigns only screenTitle and elements; the rest keep their initial values
 * here.
 */
class ThreadActivity : AppCompatActivity(), ConversationView {
    /**
     * Public Pictures/MyFolder directory, set by createDirectory or by the storage-available
     * branch of getOutputMediaFileUri; the other branch dereferences it with !!, so it must
     * already be set when that branch runs.
     */
    private var directory: File? = null
    private var mediaVideoFile: File? = null
    /**
     * Checkout bound to this activity and the application's billing object, created at
     * construction. start() in onCreate and stop() in onDestroy bracket its use, and
     * onActivityResult forwards every result to it before any other handling.
     */
    var mCheckout: ActivityCheckout = Checkout.forActivity(this, BelrotiaApplication.instance.billing)
    /**
     * Assigned in onCreate from mCheckout.makeInventory() and used there to query purchases and
     * the subscription SKU.
     */
    var mInventory: Inventory? = null
    override var headerButtons: RadioGroup? = null
    override var screenTitle: TextView? = null
    override var viewContext: Context? = this
    override var elements: List<View>? = null
    override var progressLoader: View? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null
    override var headerAction: ImageView? = null
    override var badge: TextView? = null
    /**
     * Created with the activity; onCreate gives it the other user's id before attaching this view
     * and asking for messages.
     */
    var presenter: ConversationPresenter = ConversationPresenterImpl()
    var messageList: RecyclerView? = null
    private var mMediaUri: Uri? = null
    /**
     * Kept as a field because the guide listener retargets and rebuilds this same builder for each
     * tutorial step.
     */
    private var builder: GuideView.Builder? = null
    /**
     * The coach-mark currently on screen, replaced on every tutorial step.
     */
    private var mGuideView: GuideView? = null

    /**
     * Re-enables the call button that the callVideo click handler disabled, then starts
     * VideoActivity with the "token" and "room" entries. Both must be present as strings, or the
     * casts throw.
     */
    override fun setCall(callData: HashMap<*, *>) {
        val callButton = this.findViewById<ImageView>(R.id.callVideo)
        callButton.isEnabled = true

        VideoActivity.startActivity(callData["token"] as String, callData["room"] as String, this)
    }

    /**
     * Sets up the ad banner and billing first. It then finishes early when the intent has no
     * EXTRA_USER_ID, so every later step can assume the presenter knows the other user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thread)
        loadAdmobBanner()
        mCheckout.start()

        // Registers PurchaseListener for purchases made through this checkout; a successful
        // purchase reaches its onSuccess.
        mCheckout.createPurchaseFlow(PurchaseListener())
        mInventory = mCheckout.makeInventory()
        // Asks for all existing purchases plus the subscription SKU; the loaded inventory is
        // delivered to InventoryCallback.
        mInventory!!.load(
            Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus(ProductTypes.SUBSCRIPTION, "premium_subscription_11_95"), InventoryCallback()
        )

        val otherUserId = this.intent?.getStringExtra(EXTRA_USER_ID)

        // Without an id there is no conversation to load, so the activity finishes and returns
        // before any view is wired.
        if (otherUserId != null) {
            this.presenter.otherUserId = otherUserId
        } else {
            this.finish()
            return
        }

        this.screenTitle = findViewById(R.id.screenTitle)
        this.elements = emptyList()
        // Fills the shared current user from the Parse session when the application has none yet.
        // The title below and the coach-mark check dereference it with !!.
        if (BelrotiaApplication.currentUser == null) {
            BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
        }
        try {

            // Header reads "<other name>, <own username>". A missing name extra becomes the text
            // "null" through nullable string concatenation. A null current user throws, and the
            // catch finishes the screen.
            val title = intent?.getStringExtra(ThreadActivity.EXTRA_USER_NAME) + ", " + BelrotiaApplication.currentUser!!.username
            this.setTitleText(title)
        } catch (e: Exception) {
            finish()
            return
        }
        this.messageList = findViewById(R.id.messageList)
        this.messageList?.layoutManager = LinearLayoutManager(this)
        // Starts with an empty, non-delete adapter; setMessages and addMessage later fill the same
        // adapter instance.
        this.messageList?.adapter = MessagingAdapter(ArrayList(), false)

        this.presenter.view = this
        this.presenter.loadMessages()

        // Turning off horizontal scrolling makes the reply field wrap, growing to at most three
        // lines.
        findViewById<EditText>(R.id.messageReplyText).setHorizontallyScrolling(false)
        findViewById<EditText>(R.id.messageReplyText).setMaxLines(3)

        findViewById<EditText>(R.id.messageReplyText)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                    // Treats both the Done action and an unspecified action, as an Enter key
                    // reports, as send. The field is cleared only after its text has been handed
                    // to the presenter.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                    ) {
                        this@ThreadActivity.presenter.sendMessage(
                            findViewById<EditText>(R.id.messageReplyText).text.toString()
                        )
                        findViewById<EditText>(R.id.messageReplyText).text = null
                        return true
                    }
                    return false
                }
            })

        // Same send-and-clear path as the keyboard action. The text is passed as-is, even when
        // empty.
        findViewById<ImageView>(R.id.messageSend).setOnClickListener {
            this@ThreadActivity.presenter.sendMessage(
                findViewById<EditText>(R.id.messageReplyText).text.toString()
            )
            findViewById<EditText>(R.id.messageReplyText).text = null
        }

        findViewById<ImageView>(R.id.fileSend).setOnClickListener {
            this.showShareMediaDialog()
        }

        // Collects the objectId of every message whose "isSelected" flag is true. Messages without
        // the flag count as unselected.
        findViewById<TextView>(R.id.btnDelete).setOnClickListener {
            val listMessages = ArrayList<String>()
            (this.messageList?.adapter as? MessagingAdapter)?.let {
                it.messages?.let { messages ->
                    for (m in messages) {
                        if (m["isSelected"] != null) {
                            if (m["isSelected"] as Boolean) {
                                listMessages.add(m["objectId"] as String)
                            }
                        }
                    }
                }
            }
            this.presenter.deleteMessages(listMessages)

            // With nothing selected the click acts like Back, which in delete mode clears
            // selections and hides this button.
            if (listMessages.size == 0) {
                onBackPressed()
            }
        }

        // Opens the crop screen for a 2:3 image, at most 640×960 and JPEG quality 90. Its result
        // returns under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        findViewById<ImageView>(R.id.sendPhoto).setOnClickListener {
            CropImage.allIntentUsing = true
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setOutputCompressQuality(90)
                .setRequestedSize(640, 960)
                .setAspectRatio(2, 3)
                .start(this@ThreadActivity)
        }

        findViewById<ImageView>(R.id.sendVideo).setOnClickListener {
            // The application's loadAd() picks the path: when it returns true, only the premium
            // dialog appears; otherwise the video options sheet opens.
            if (BelrotiaApplication.instance.loadAd()) {
                showPremiumDialog()
            } else {
                showVideoDialog()
            }
        }

        findViewById<ImageView>(R.id.sendLocation).setOnClickListener {
            try {
                // The picked place comes back under RESULT_SELECT_LOCATION and is sent as a geo
                // point in onActivityResult.
                val builder = PlacePicker.IntentBuilder()
                startActivityForResult(
                    builder.build(this),
                    RegistrationActivity.RESULT_SELECT_LOCATION
                )
            } catch (e: GooglePlayServicesRepairableException) {
                GooglePlayServicesUtil.getErrorDialog(e.connectionStatusCode, this@ThreadActivity, 0)
            } catch (e: GooglePlayServicesNotAvailableException) {
                Toast.makeText(
                    this@ThreadActivity,
                    "Google Play Services is not available.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Disabling the button blocks repeated taps from starting several calls. setCall or
        // showMessage enables it again.
        findViewById<ImageView>(R.id.callVideo).setOnClickListener {
            val callButton = this.findViewById<ImageView>(R.id.callVideo)
            callButton.isEnabled = false

            this.presenter.callUser()
        }

        // Shows the coach-marks when the user's "hasSeenChatCoachmarks" flag is missing or false;
        // only a true value skips them.
        if (BelrotiaApplication.currentUser!!["hasSeenChatCoachmarks"] != null) {
            if (BelrotiaApplication.currentUser!!.get("hasSeenChatCoachmarks") as Boolean) {

            } else {
                showTutorial()
            }
        } else {
            showTutorial()
        }
    }

    /**
     * Builds a modal with a pager of premium slides and its page indicator, an upgrade button, an
     * optional cancel row and a terms link. Touches outside the modal do not close it.
     */
    private fun showPremiumDialog() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_premium, null)
        val premiumModal = Dialog(this)
        premiumModal.setContentView(view)
        premiumModal.setCanceledOnTouchOutside(false)
        premiumModal.show()
        val viewPager: ViewPager = view.findViewById(R.id.view_pager)
        val adapter = PremiumAdapter()
        viewPager.adapter = adapter

        val indicator: CircleIndicator = view.findViewById(R.id.circle_indicator)
        indicator.setViewPager(viewPager)

        val upgradeButton = view.findViewById<Button>(R.id.upgradeButton)
        upgradeButton.setOnClickListener(UpgradeClickListener(this, premiumModal))
        val cancelButton = view.findViewById<LinearLayout>(R.id.cancelButton)
        // The cancel row is looked up with a null check, while the upgrade and terms buttons are
        // dereferenced directly and must exist in the layout.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(DismissClickListener(premiumModal))
        }
        val termsButton = view.findViewById<Button>(R.id.termsButton)
        termsButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            // Opens the terms page in whatever app handles ACTION_VIEW for that URI.
            intent.data = Uri.parse("http://messenger.example/terms/")
            startActivity(intent)
        }

        // A transparent window background and MATCH_PARENT width and height let the layout's own
        // background fill the screen. Copying the current attributes first keeps every other
        // window setting unchanged.
        premiumModal.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val wmlp = WindowManager.LayoutParams()
        val window = premiumModal.window

        wmlp.copyFrom(window!!.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = wmlp
    }

    /**
     * Stops the checkout before teardown, pairing with start() in onCreate.
     */
    override fun onDestroy() {
        mCheckout.stop()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra keys prefixed with the class's simple name, e.g.
         * "ThreadActivity.EXTRA_USER_ID"; callers must use these constants when launching this
         * screen.
         */
        val EXTRA_USER_ID = ThreadActivity::class.java.simpleName + ".EXTRA_USER_ID"
        val EXTRA_USER_NAME = ThreadActivity::class.java.simpleName + ".EXTRA_USER_NAME"
    }

    /**
     * Marks the coach-marks as seen on the server before showing the first one, so they are not
     * offered again even if the user leaves mid-way. The steps run photo, then location, then
     * video.
     */
    private fun showTutorial() {
        // Calls the "updateInfo" cloud function with the flag set to true; the outcome goes to
        // ShowTutorialCallback. The in-app tutorialMessage flag is cleared at the same time.
        ParseCloud.callFunctionInBackground<ParseUser>("updateInfo", mapOf("hasSeenChatCoachmarks" to true), ShowTutorialCallback)
        BelrotiaApplication.tutorialMessage = false

        builder = GuideView.Builder(this)
            .setTitle("Send a photo.")
            .setContentText("Next!")
            .setGravity(GuideView.Gravity.center)
            .setDismissType(GuideView.DismissType.anywhere)
            .setTargetView(findViewById<ImageView>(R.id.sendPhoto))
            .setGuideListener(object : GuideView.GuideListener {
                // Each dismissal compares the dismissed view with the three buttons and retargets
                // the shared builder at the next one. The video step returns before anything is
                // rebuilt, which ends the chain.
                override fun onDismiss(view: View?) {
                    when (view) {
                        findViewById<ImageView>(R.id.sendPhoto) -> {
                            builder!!.setTargetView(findViewById<ImageView>(R.id.sendLocation))
                                .setTitle("Send your current location.")
                                .setContentText("Next!").build()
                        }
                        findViewById<ImageView>(R.id.sendLocation) -> {
                            builder!!.setTargetView(findViewById<ImageView>(R.id.sendVideo))
                                .setTitle("Start video chatting!")
                                .setContentText("Done!")
                                .build()
                        }
                        findViewById<ImageView>(R.id.sendVideo) -> {
                            // last step of the tutorial
                            return
                        }
                    }

                    // Builds and shows the guide for the step just configured above, replacing the
                    // previous guide reference.
                    mGuideView = builder!!.build()
                    mGuideView!!.show()
                }
            })
        mGuideView = builder!!.build()
        mGuideView!!.show()
    }

    /**
     * Bottom sheet offering a live call through presenter.callUser or a recorded video through
     * shareVideo. Either action dismisses the sheet, and Cancel is handled by
     * VideoCancelClickListener.
     */
    private fun showVideoDialog() {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.modal_bottomsheet_video, null)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        val cancelButton = view.findViewById<Button>(R.id.btn_cancel)
        cancelButton.setOnClickListener(VideoCancelClickListener(dialog))
        val callVideoButton = view.findViewById<Button>(R.id.btn_call_video)
        callVideoButton.setOnClickListener {
            dialog.dismiss()
            this@ThreadActivity.presenter.callUser()
        }
        val sendVideoButton = view.findViewById<Button>(R.id.btn_send_video)
        sendVideoButton.setOnClickListener {
            this@ThreadActivity.shareVideo()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Attachment sheet with video, gallery, camera-crop and location choices. Each starts another
     * activity and then dismisses the sheet; results return through onActivityResult.
     */
    private fun showShareMediaDialog() {
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.modal_bottomsheet_message, null)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        view.findViewById<Button>(R.id.btn_video).visibility = View.VISIBLE
        val cancelButton = view.findViewById<Button>(R.id.btn_cancel)
        cancelButton.setOnClickListener(ShareCancelClickListener(dialog))

        val videoChooser = view.findViewById<Button>(R.id.btn_video)
        videoChooser.setOnClickListener {
            this@ThreadActivity.shareVideo()
            dialog.dismiss()
        }


        val photoChooser = view.findViewById<Button>(R.id.btn_gallery)
        photoChooser.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT

            // These extras ask the gallery picker for a scaled 800×800, 1:1 crop; the request code
            // is RESULT_SELECT_IMAGE.
            intent.putExtra("crop", "true")
            intent.putExtra("outputX", 800)
            intent.putExtra("outputY", 800)
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
            intent.putExtra("scale", true)

            startActivityForResult(intent, RegistrationActivity.RESULT_SELECT_IMAGE)
            dialog.dismiss()
        }

        val photoCamera = view.findViewById<Button>(R.id.btn_camera)
        photoCamera.setOnClickListener {
            // Same crop settings as the sendPhoto button, so its result takes the same crop branch
            // in onActivityResult.
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setOutputCompressQuality(90)
                .setRequestedSize(640, 960)
                .setAspectRatio(2, 3)
                .start(this@ThreadActivity)
            dialog.dismiss()
        }

        val locationButton = view.findViewById<Button>(R.id.btn_location)
        locationButton.setOnClickListener {
            try {
                val builder = PlacePicker.IntentBuilder()
                startActivityForResult(
                    builder.build(this),
                    RegistrationActivity.RESULT_SELECT_LOCATION
                )
            } catch (e: GooglePlayServicesRepairableException) {
                GooglePlayServicesUtil.getErrorDialog(e.connectionStatusCode, this@ThreadActivity, 0)
            } catch (e: GooglePlayServicesNotAvailableException) {
                Toast.makeText(
                    this@ThreadActivity,
                    "Google Play Services is not available.",
                    Toast.LENGTH_LONG
                ).show()
            }
            // The sheet is dismissed whether or not the place picker could be started.
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Reloads the conversation when a local "BROADCAST_DEFAULT_MESSAGES_UPDATE" broadcast arrives.
     * It only listens between onStart and onStop.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "BROADCAST_DEFAULT_MESSAGES_UPDATE" -> {
                    this@ThreadActivity.updateMSG()
                }
            }
        }
    }

    /**
     * Requests a banner for the adViewThread view. When the ad loads, the banner is shown only if
     * the application's loadAd() still returns true; a failed load hides it.
     */
    fun loadAdmobBanner() {

        val adRequest = AdRequest.Builder()
            .build()
        val adView = findViewById<AdView>(R.id.adViewThread)
        adView.loadAd(adRequest)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (BelrotiaApplication.instance.loadAd()) {
                    adView.visibility = View.VISIBLE
                    // Showing the banner takes space from the list, so it is scrolled to the last
                    // message. For 12 messages that is position 11; with no adapter list the count
                    // falls back to 1, giving position 0.
                    this@ThreadActivity.messageList?.let {
                        val count = (this@ThreadActivity.messageList?.adapter as? MessagingAdapter)?.let { adapter -> adapter.messages?.let { messages -> messages.size } } ?: 1
                        it.scrollToPosition(count - 1)
                    }
                } else {
                    adView.visibility = View.GONE
                }

            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adView.visibility = View.GONE
            }

            override fun onAdOpened() {

            }

            override fun onAdLeftApplication() {

            }

            override fun onAdClosed() {

            }
        }
    }

    /**
     * Expects a View visibility constant such as View.VISIBLE or View.GONE and applies it to the
     * delete button. It then keeps the newest message in view using the same last-position
     * calculation as the banner listener.
     */
    fun showDelete(visibility: Int) {

        findViewById<TextView>(R.id.btnDelete).visibility = visibility
        this@ThreadActivity.messageList?.let {
            val count = (this@ThreadActivity.messageList?.adapter as? MessagingAdapter)?.let { adapter -> adapter.messages?.let { messages -> messages.size } } ?: 1
            it.scrollToPosition(count - 1)
        }
    }


    private fun updateMSG() {
        this.presenter.loadMessages()
    }

    /**
     * Finishes 300 ms later through a Handler on the calling thread's Looper rather than
     * immediately. A no-argument Handler needs that thread to have a Looper, as the main thread
     * does.
     */
    override fun finishActivity() {
        val handler = Handler()
        handler.postDelayed({
            this@ThreadActivity.finish()
        }, 300)
    }

    /**
     * Re-checks the user's setup state when a local "BROADCAST_RESUBMIT_PHOTO" broadcast arrives;
     * registered only between onStart and onStop.
     */
    private val broadCastSelfie = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.e("onPushReceive", "resubmit your verification GOT1 " + intent?.action)
            when (intent?.action) {
                "BROADCAST_RESUBMIT_PHOTO" -> {
                    this@ThreadActivity.checkSelfie()
                }
            }
        }
    }

    /**
     * Refreshes the current user from the server and shows the blocking resubmit dialog when its
     * "inSetup" flag is true. A thrown exception or a non-Boolean flag is swallowed, so no dialog
     * appears in those cases.
     */
    private fun checkSelfie() {
        Log.e("onPushReceive", "resubmit your verification checkSelfie")


        try {
            ParseUser.getCurrentUser().fetchInBackground(object : GetCallback<ParseObject> {
                override fun done(`object`: ParseObject?, e: ParseException?) {
                    // The shared current user is reset from the session user, not from the object
                    // passed to the callback.
                    BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
                    try {
                        if (BelrotiaApplication.currentUser!!["inSetup"] != null) {
                            if (BelrotiaApplication.currentUser!!.get("inSetup") as Boolean)
                                this@ThreadActivity.showResubmitDialog()
                        }
                    } catch (ex: Exception) {
                    }
                }
            })
        } catch (e: Exception) {

        }
    }

    /**
     * Modal that neither Back nor an outside tap can close. Its only exit is Yes, which opens
     * Registration5StepActivity with "isResubmit" set to true and finishes every activity in this
     * task through finishAffinity.
     */
    private fun showResubmitDialog() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_resubmit_selfie, null)
        val dialog = Dialog(this)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val yesButton = view.findViewById<TextView>(R.id.yesButton)
        yesButton.setOnClickListener {
            val intent = Intent(this, Registration5StepActivity::class.java)
            intent.putExtra("isResubmit", true)

            this@ThreadActivity.startActivity(intent)
            finishAffinity()
            dialog.dismiss()
        }

        dialog.show()
        val wmlp = WindowManager.LayoutParams()
        val window = dialog.window

        wmlp.copyFrom(window!!.attributes)
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT
        // Only the width is stretched to the screen; the height stays as the layout measures it.
        window.attributes = wmlp
    }

    /**
     * Every return to this screen re-checks the setup state, tells the presenter the messages were
     * seen, and resets both the installation's "badge" field and the in-app badge count to 0.
     */
    override fun onResume() {
        super.onResume()
        this.checkSelfie()
        this@ThreadActivity.presenter.seenMessages()
        val installation = ParseInstallation.getCurrentInstallation()
        installation.put("badge", 0)
        installation.saveInBackground()
        BelrotiaApplication.badgeCount = 0
    }

    /**
     * The checkout sees every result first. The code then dispatches by request code: a crop
     * becomes an image file, a place becomes a geo point, and a camera recording becomes a video
     * file plus a thumbnail.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mCheckout.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE || requestCode == RegistrationActivity.RESULT_SELECT_IMAGE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                var bitmap: Bitmap? = null
                try {
                    // If the cropped image cannot be loaded, bitmap stays null and the result is
                    // dropped without any message. A gallery pick returns the image's own Uri.
                    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, if (requestCode == RegistrationActivity.RESULT_SELECT_IMAGE) data!!.data else result.uri)
                } catch (e: Exception) {

                }

                if (bitmap != null) {
                    // RegistrationActivity's task compresses the bitmap. On success the bytes are
                    // sent as "image.jpg"; on error the progress is hidden and a snackbar reports
                    // the failure.
                    val processTask = RegistrationActivity.BitmapPhotoShareProcessTask(object : RegistrationActivity.BitmapHelper {
                        override fun savePhotoBytes(photoBytes: ByteArray) {
                            val photo = ParseFile("image.jpg", photoBytes)
                            this@ThreadActivity.presenter.sendMessage(photo)
                        }

                        override fun error() {
                            this@ThreadActivity.showProgress(false)

                            this@ThreadActivity.showMessage("Error saving profile picture")
                        }
                    })
                    processTask.execute(bitmap)
                    // Runs right after execute() queues the task, without waiting for it to
                    // finish.
                    this@ThreadActivity.showProgress(false)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // result.error carries the crop failure, and this branch shows it in a long toast.
                Toast.makeText(this, "Cropping failed: " + result.error, Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == RegistrationActivity.RESULT_SELECT_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                val place = PlacePicker.getPlace(this, data)
                // Only the latitude and longitude of the picked place are sent.
                val point = ParseGeoPoint(place.latLng.latitude, place.latLng.longitude)
                presenter.sendMessage(point)
            }
        } else if (requestCode == RegistrationActivity.RESULT_SELECT_VIDEO) {
            if (resultCode == Activity.RESULT_OK) {
                // CameraActivity returns the recorded file's path in the "path" extra; data is
                // dereferenced with !! and must be non-null here.
                val videoPath = data!!.getStringExtra("path") //get video path
                val videoFile = File(videoPath)
                // The mini thumbnail is compressed as PNG, where the quality value 100 is ignored,
                // and uploaded under the name "image.jpg" beside the video file.
                val bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.absolutePath,
                        MediaStore.Images.Thumbnails.MINI_KIND)
                val videoBytes: ByteArray? = FileUtils.convertFileToByteArray(videoFile)
                // A null byte array means the video could not be read, and then nothing is sent.
                if (videoBytes != null) {
                    val file = ParseFile(videoFile.name, videoBytes)
                    val stream = ByteArrayOutputStream()
                    bitmap?.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    val byteArray = stream.toByteArray()

                    val picture = ParseFile("image.jpg", byteArray)
                    // The progress bar shown here is hidden again by addMessage, setMessages or
                    // showMessage.
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                    this@ThreadActivity.presenter.sendMessage(picture, file)
                }
            }
        }
    }

    /**
     * In delete mode, Back clears every "isSelected" flag, hides the delete button and leaves
     * delete mode instead of closing the screen. Outside delete mode it behaves as normal Back.
     */
    override fun onBackPressed() {
        if ((messageList?.adapter as? MessagingAdapter)?.isDelete!!) {
            (this.messageList?.adapter as? MessagingAdapter)?.let {
                // Messages arrive as HashMaps through setMessages and addMessage, so the cast to
                // MutableMap lets the flag be reset in place.
                it.messages?.let { messages ->
                    for (m in messages) {
                        (m as MutableMap<Any?, Any?>)["isSelected"] = false
                    }
                }
            }

            showDelete(View.GONE)
            (messageList?.adapter as? MessagingAdapter)?.isDelete = false
            (messageList?.adapter as? MessagingAdapter)?.notifyDataSetChanged()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Opens the in-app CameraActivity; the recorded file's path comes back under
     * RESULT_SELECT_VIDEO.
     */
    private fun shareVideo() {
        startActivityForResult(Intent(this@ThreadActivity, CameraActivity::class.java), RegistrationActivity.RESULT_SELECT_VIDEO)
    }

    /**
     * Asks for the CAMERA permission under PERMISSION_VIDEO. A grant leads to shareVideo through
     * onRequestPermissionsResult.
     */
    private fun requestVideoPermission() {
        ActivityCompat.requestPermissions(
            this@ThreadActivity,
            arrayOf(Manifest.permission.CAMERA), RegistrationActivity.PERMISSION_VIDEO)
    }

    /**
     * Appends one message to the adapter's own list, redraws the list, scrolls to the end and
     * hides the progress bar. Nothing is appended when the adapter is not a MessagingAdapter or
     * its list is null.
     */
    override fun addMessage(message: HashMap<*, *>) {
        (this@ThreadActivity.messageList?.adapter as? MessagingAdapter)?.messages?.add(message)

        this@ThreadActivity.messageList?.adapter?.notifyDataSetChanged()
        this@ThreadActivity.messageList?.let {
            val count = (this@ThreadActivity.messageList?.adapter as? MessagingAdapter)?.let { adapter -> adapter.messages?.let { messages -> messages.size } } ?: 1
            it.scrollToPosition(count - 1)
        }
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Replaces the whole list and also leaves delete mode and hides the delete button, so every
     * reload drops any selection in progress.
     */
    override fun setMessages(messages: ArrayList<HashMap<*, *>>) {
        showDelete(View.GONE)
        (this@ThreadActivity.messageList?.adapter as? MessagingAdapter)?.isDelete = false
        (this@ThreadActivity.messageList?.adapter as? MessagingAdapter)?.messages = messages
        this@ThreadActivity.messageList?.adapter?.notifyDataSetChanged()
        this@ThreadActivity.messageList?.let {
            val count = (this@ThreadActivity.messageList?.adapter as? MessagingAdapter)?.let { adapter -> adapter.messages?.let { messages -> messages.size } } ?: 1
            it.scrollToPosition(count - 1)
        }

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Both receivers go through LocalBroadcastManager, so only broadcasts sent within this app
     * process reach them; onStop unregisters them.
     */
    override fun onStart() {
        super.onStart()

        LocalBroadcastManager.getInstance(this).registerReceiver((broadCastSelfie),
                IntentFilter("BROADCAST_RESUBMIT_PHOTO")
        )
        LocalBroadcastManager.getInstance(this).registerReceiver((broadCastReceiver),
                IntentFilter("BROADCAST_DEFAULT_MESSAGES_UPDATE")
        )
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastSelfie)
    }

    /**
     * Resolves a string resource id and delegates to the setTitleText(String) overload.
     */
    fun setTitleText(titleId: Int) {
        val title = this.getString(titleId)
        this.setTitleText(title)
    }

    /**
     * Resolves a string resource id and delegates to the showMessage(String) overload.
     */
    override fun showMessage(code: Int) {
        val msg = this.getString(code)
        this.showMessage(msg)
    }

    /**
     * Besides showing the text, it re-enables the call button and hides the progress bar, so the
     * screen is ready for another action. The Snackbar is anchored to the message list; nothing is
     * shown before onCreate assigns the list.
     */
    override fun showMessage(message: String) {
        val callButton = this.findViewById<ImageView>(R.id.callVideo)
        callButton.isEnabled = true

        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        if (this.messageList != null) {
            Snackbar.make(this.messageList!!, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * When external storage is mounted, creates a temp .mp4 named with a "VID_" prefix and a
     * timestamp in the app's external Pictures folder; createTempFile adds a random part after the
     * prefix. It returns null if that creation throws.
     */
    private fun getOutputMediaFileUri(): Uri? {

        if (isExternalStorageAvailable()) {// get the file 1) storage location 2) file name
            directory = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "MyFolder")
            val storagePath = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val videoName = "VID_" + timeStamp

            try {
                mediaVideoFile = File.createTempFile(videoName, ".mp4", storagePath)
                return if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                    GenericFileProvider.getUriForFile(this, "com.belrotia.android.util", mediaVideoFile!!)
                } else {
                    Uri.fromFile(mediaVideoFile)
                }

            } catch (e: IOException) {
                Log.e("FileURILog", "Error creating file: " + storagePath.absolutePath + videoName + ".mp4")
            }
        } else {
            val file = directory!!.path + "/" + "video_" + System.currentTimeMillis() + ".mp4"
            mediaVideoFile = File(file)
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.data = mMediaUri
            sendBroadcast(intent)
            Log.d("Log", "LogFile " + mediaVideoFile!!.path)
            return if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                GenericFileProvider.getUriForFile(this, "com.belrotia.android.util", mediaVideoFile!!)
            } else {
                Uri.fromFile(mediaVideoFile)
            }
        }

        return null
    }

    /**
     * Ensures Pictures/MyFolder exists in public external storage, creating any missing parent
     * folders.
     */
    private fun createDirectory() {
        directory = File(
                Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "MyFolder")
        if (!directory!!.exists()) {
            directory!!.mkdirs()
        }
    }

    /**
     * Only the first grant result is checked, and an empty array counts as cancelled. A grant for
     * PERMISSION_VIDEO opens the camera at once.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.size == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            //canceled
        } else {
            if (requestCode == RegistrationActivity.PERMISSION_VIDEO) {
                shareVideo()
            }
        }
    }

    /**
     * Storage counts as available only in the MEDIA_MOUNTED state; a read-only mount is treated as
     * unavailable.
     */
    private fun isExternalStorageAvailable(): Boolean {
        val state = Environment.getExternalStorageState()
        return if (Environment.MEDIA_MOUNTED == state) {
            true
        } else {
            false
        }
    }

    /**
     * Receives the inventory requested in onCreate, covering all purchases and the subscription
     * SKU.
     */
    private inner class InventoryCallback : Inventory.Callback {
        override fun onLoaded(products: Inventory.Products) {

        }
    }

    /**
     * On a successful purchase, sends the purchase token to the "upgradePremium" cloud function
     * under "receipt". This listener is passed to PurchaseSuccessCallback along with it.
     */
    inner class PurchaseListener : EmptyRequestListener<Purchase>() {
        val activity get() = this@ThreadActivity
        override fun onSuccess(purchase: Purchase) {
            ParseCloud.callFunctionInBackground<ParseUser>("upgradePremium", mapOf("receipt" to purchase.token), PurchaseSuccessCallback(this@PurchaseListener))

        }

        override fun onError(response: Int, e: Exception) {

        }
    }
}
