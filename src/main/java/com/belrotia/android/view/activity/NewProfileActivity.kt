/*
 * Shows one user's profile: a header photo that arrives through a shared-element transition, the
 * profile fields, a photo pile and action buttons for like, wink, message, video call, block and
 * report. The ProfilePresenter is given this activity as its view in onCreate, and onResume asks
 * it to load the user named by EXTRA_USER_ID. Its answer lands in setUserData, which fills the
 * screen and wires the buttons. In-app subscription billing runs through the Checkout library: it
 * is started, given a purchase flow and an inventory load in onCreate, fed results in
 * onActivityResult and used by the premium dialog. A local broadcast, registered only between
 * onStart and onStop, and every onResume re-check whether the current user must resubmit a
 * verification selfie.
 */
package com.belrotia.android.view.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.util.Pair
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.transition.Transition
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.alexvasilkov.gestures.views.GestureImageView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.parse.FunctionCallback
import com.parse.GetCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.ProfilePresenter
import com.belrotia.android.presentation.ProfilePresenterImpl
import com.belrotia.android.util.Converter
import com.belrotia.android.util.RealtimeBlurView
import com.belrotia.android.view.ProfileView
import com.belrotia.android.view.activity.registration.Registration5StepActivity
import com.belrotia.android.view.adapter.PremiumAdapter
import com.belrotia.android.view.adapter.ProfileImagesAdapter

import java.util.ArrayList
import java.util.Date
import java.util.Random

import me.relex.circleindicator.CircleIndicator

import org.solovyev.android.checkout.ActivityCheckout
import org.solovyev.android.checkout.BillingRequests
import org.solovyev.android.checkout.Checkout
import org.solovyev.android.checkout.EmptyRequestListener
import org.solovyev.android.checkout.Inventory
import org.solovyev.android.checkout.Purchase

import smartdevelop.ir.eram.showcaseviewlib.GuideView

class NewProfileActivity : AppCompatActivity(), ProfileView {
    /**
     * Receives this activity as its ProfileView in onCreate; the ProfileView overrides in this
     * class are the view side it talks to.
     */
    var presenter: ProfilePresenter = ProfilePresenterImpl()
    var bitmap: Bitmap? = null
    override var viewContext: Context? = null
    override var elements: List<View>? = null
    override var headerAction: ImageView?= null
    override var headerButtons: RadioGroup?= null
    override var headerButtonLeft: RadioButton?= null
    override var headerButtonRight: RadioButton?= null
    override var progressLoader: View? = null
    override var screenTitle: TextView? = null
    override var badge: TextView? = null

    /**
     * Builder kept as a field because the tutorial's dismiss listener retargets the same builder
     * for each following step.
     */
    private var builder: GuideView.Builder? = null
    private var mGuideView: GuideView? = null

    /**
     * Re-runs the selfie check whenever a local "BROADCAST_RESUBMIT_PHOTO" broadcast arrives;
     * onStart registers it and onStop unregisters it, so it only fires while the activity is
     * visible.
     */
    private val broadCastSelfie = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            run {
                Log.e("onPushReceive", "resubmit your verification GOT1 " + intent?.action)
                when (intent?.action) {
                    "BROADCAST_RESUBMIT_PHOTO" -> {
                        checkSelfie()
                    }
                }
            }
        }
    }

    /**
     * Set from the shown profile's data; showReportDialog builds its title from it.
     */
    var userName: String = ""

    /**
     * Delegates to the default implementation in ProfileView.
     */
    override fun showProgress(show: Boolean) {
        super.showProgress(show)
    }

    override fun setTitleText(title: String) {
        super.setTitleText(title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, including the lookups inside
        // loadItem.
        setContentView(R.layout.activity_new_profile)

        val im = findViewById(R.id.profileMainPic) as ImageView
        // This name must equal the one passed in startActivity, or the header image will not
        // animate from the calling screen.
        ViewCompat.setTransitionName(im, "headeer:image")

        // Starts loading the header image straight away, before the user data arrives.
        loadItem()

        progressLoader = findViewById(R.id.progress)
        screenTitle = findViewById(R.id.screenTitle) as TextView
        setTitleText(R.string.title_profile)

        presenter.view = this

        // An empty user id leaves nothing to load, so the screen closes before billing or
        // listeners are set up.
        val id = intent.getStringExtra(EXTRA_USER_ID)
        if (id.length == 0) {
            finish()
            return
        }
        // Billing setup order matters: the checkout must be started before a purchase flow is
        // created, and the purchase flow created here is the one showPremiumDialog later hands to
        // the purchase request.
        mCheckout.start()
        mCheckout.createPurchaseFlow(PurchaseListener())
        mInventory = mCheckout.makeInventory()
        // Loads all existing purchases plus the subscription product, reporting to
        // InventoryCallback.
        mInventory!!.load(Inventory.Request.create()
                .loadAllPurchases()
                .loadSkus("subs", "premium_subscription_11_95"),
                InventoryCallback())

        val profilePic = findViewById(R.id.profileMainPic) as ImageView?
        profilePic?.setOnClickListener( object : View.OnClickListener{
            override fun onClick(v: View) {
                val layoutInflaterAndroid = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val bottomSheetView = layoutInflaterAndroid.inflate(com.belrotia.android.R.layout.modal_bottomsheet_photo, null)
                val mBottomSheetDialog = Dialog(this@NewProfileActivity, R.style.DialogTheme)
                mBottomSheetDialog.setContentView(bottomSheetView)
                mBottomSheetDialog.setCanceledOnTouchOutside(false)

                val imgThumbnail = bottomSheetView.findViewById(com.belrotia.android.R.id.imgBigPhoto) as GestureImageView
                imgThumbnail.controller.settings
                        .setMaxZoom(6f)
                        .setDoubleTapZoom(3f)

                // The image is scaled down to fit inside 500x500 pixels, and the default profile
                // drawable covers both loading and errors.
                Picasso.with(this@NewProfileActivity).load(intent.getStringExtra(EXTRA_IMAGE_ID).ifEmpty { null }).centerInside().resize(500, 500).placeholder(R.drawable.ic_profile_default)
                        .error(R.drawable.ic_profile_default).into(imgThumbnail)

                (bottomSheetView.findViewById(com.belrotia.android.R.id.imgClose) as ImageView).setOnClickListener(View.OnClickListener { mBottomSheetDialog.dismiss() })

                // The dialog is shown first, and then its window is stretched to fill the screen
                // in both directions.
                mBottomSheetDialog.show()

                val layoutParams = WindowManager.LayoutParams()
                val window = mBottomSheetDialog.getWindow()
                // copyFrom keeps the window's other attributes; only width and height are changed.
                layoutParams.copyFrom(window!!.getAttributes())
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
                window.setAttributes(layoutParams)
            }
        })

        val wink = findViewById(R.id.winkIcon) as ImageButton?
        wink?.setOnClickListener( object : View.OnClickListener{
            override fun onClick(v: View) {
                presenter.wink()
            }
        })

        // Banner ads are requested only when the application reports ads as enabled.
        loadAdmobBanner()

        // Blurs the header photo in proportion to how far the content is scrolled over it.
        val scroll = findViewById(R.id.scroll) as android.support.v4.widget.NestedScrollView
        scroll.setOnScrollChangeListener (object: android.support.v4.widget.NestedScrollView.OnScrollChangeListener{
            override fun onScrollChange(v: android.support.v4.widget.NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                try {
                    // The height check avoids a division by zero before the header has been laid
                    // out.
                    if(findViewById<View>(R.id.profileMainPic).height > 0) {
                        // Scroll offset as a whole percent of the header height; integer division,
                        // so with a 600 px header, scrollY 150 gives 25 and scrollY 5 gives 0.
                        var perBlur = 100 * scrollY / findViewById<View>(R.id.profileMainPic).height
                        perBlur = if (perBlur > 100) 100 else perBlur
                        // The percent is capped at 100 and halved, giving a blur radius of 0 to 50
                        // dp; scrollY 150 gives 12 dp and scrollY 900 gives 100, then 50 dp.
                        perBlur = 50 * perBlur / 100
                        // At zero the blur view is hidden rather than drawn with a zero radius.
                        if (perBlur > 0)
                            findViewById<View>(R.id.blur_view).visibility = View.VISIBLE
                        else
                            findViewById<View>(R.id.blur_view).visibility = View.INVISIBLE
                        (findViewById(R.id.blur_view) as RealtimeBlurView).setBlurRadius(TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, perBlur.toFloat(), resources.displayMetrics))
                    }
                } catch (ex: Exception){

                }
            }
        })
    }

    /**
     * Returns true only when the window has a shared-element enter transition; the attached
     * listener then loads the image once the animation ends and removes itself on end or cancel,
     * so it runs at most once.
     */
    @SuppressLint("NewApi")
    private fun addTransitionListener(): Boolean {
        val transition = window.sharedElementEnterTransition

        if (transition != null) {
            // There is an entering shared element transition so add a listener to it
            transition.addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    // As the transition has ended, we can now load the full-size image
                    loadFullSizeImage()

                    // Make sure we remove ourselves as a listener
                    transition.removeListener(this)
                }

                override fun onTransitionStart(transition: Transition) {
                    // No-op
                }

                override fun onTransitionCancel(transition: Transition) {
                    // Make sure we remove ourselves as a listener
                    transition.removeListener(this)
                }

                override fun onTransitionPause(transition: Transition) {
                    // No-op
                }

                override fun onTransitionResume(transition: Transition) {
                    // No-op
                }
            })
            return true
        }

        // If we reach here then we have not added a listener
        return false
    }

    /**
     * The content is hidden before the return transition starts, so only the shared header image
     * animates back.
     */
    override fun onBackPressed() {
        val container = findViewById(R.id.lContainer) as LinearLayout
        container.visibility = View.INVISIBLE
        super.onBackPressed()

    }

    /**
     * On Lollipop and later, addTransitionListener is called first; when it attaches a listener,
     * the image is loaded now and once more when the transition ends. Older versions load it once.
     */
    private fun loadItem() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && addTransitionListener()) {
            loadFullSizeImage()
        } else {
            loadFullSizeImage()
        }
    }

    private fun loadThumbnail() {
        Picasso.with(this).load(intent.getStringExtra(EXTRA_IMAGE_ID)).noFade().into(findViewById(R.id.profileMainPic) as ImageView)
    }

    /**
     * noFade keeps Picasso from fading the image in, so it does not flicker over the
     * shared-element animation.
     */
    private fun loadFullSizeImage() {
        Log.d("LogBlur", "loadFullSizeImage")
        Picasso.with(this).load(intent.getStringExtra(EXTRA_IMAGE_ID).ifEmpty { null }).noFade().into(findViewById(R.id.profileMainPic) as ImageView)
    }

    companion object {
        /**
         * Extra keys are prefixed with this class's simple name.
         */
        val EXTRA_USER_ID = NewProfileActivity::class.java.simpleName + ".EXTRA_USER_ID"
        val EXTRA_IMAGE_ID = NewProfileActivity::class.java.simpleName + ".EXTRA_IMAGE_ID"

        /**
         * The context must be an Activity, since it is cast to one to build the scene transition;
         * the view passed in becomes the shared element under "headeer:image".
         */
        fun startActivity(context: Context, userId: String, view: View, profileImageUrl: String) {
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(context as
                    Activity, Pair<View, String>(view,"headeer:image"))
            val intent = Intent(context,NewProfileActivity::class.java)
            intent.putExtra(EXTRA_USER_ID, userId)
            intent.putExtra(EXTRA_IMAGE_ID, profileImageUrl)
            ActivityCompat.startActivity(context, intent, options.toBundle())
        }
    }

    /**
     * Reloading on every resume refreshes the profile when coming back from settings, a thread, a
     * purchase or a call.
     */
    override fun onResume() {
        super.onResume()
        checkSelfie()
        presenter.loadUser(intent.getStringExtra(EXTRA_USER_ID))
    }

    /**
     * Fetches the current user in the background, stores the fresh copy in
     * BelrotiaApplication.currentUser, and shows the resubmit dialog only when "inSetup" is present
     * and true. A missing or non-Boolean value shows nothing, because the cast failure is caught.
     */
    private fun checkSelfie() {
        Log.e("onPushReceive", "resubmit your verification checkSelfie")
        try {
            ParseUser.getCurrentUser().fetchInBackground(object : GetCallback<ParseObject> {
                override fun done(parseObject: ParseObject?, e: ParseException?) {
                    BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
                    try {
                        if (BelrotiaApplication.currentUser!!.get("inSetup") != null){
                            if (BelrotiaApplication.currentUser!!.get("inSetup") as Boolean)
                                showResubmitDialog()
                        }
                    } catch (ex: Exception){

                    }

                }
            })
        } catch (ex: Exception){

        }
    }


    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(this).registerReceiver(broadCastSelfie,
                IntentFilter("BROADCAST_RESUBMIT_PHOTO"))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastSelfie)
    }

    /**
     * The dialog can't be cancelled by touch or back, so the only way out is the resubmit button.
     */
    private fun showResubmitDialog() {
        val layoutInflaterAndroid = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val bottomSheetView = layoutInflaterAndroid.inflate(R.layout.dialog_resubmit_selfie, null)
        val mBottomSheetDialog = Dialog(this)
        mBottomSheetDialog.setContentView(bottomSheetView)
        mBottomSheetDialog.setCanceledOnTouchOutside(false)
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val resubmitButton = bottomSheetView.findViewById(R.id.yesButton) as TextView
        resubmitButton.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Opens the registration photo step in resubmit mode; finishAffinity then closes
                // this activity and the ones below it in the task.
                val registration5Step = Intent(this@NewProfileActivity, Registration5StepActivity::class.java)
                registration5Step.putExtra("isResubmit", true)

                startActivity(registration5Step)
                finishAffinity()
                mBottomSheetDialog.dismiss()
            }
        })

        mBottomSheetDialog.show()

        val layoutParams = WindowManager.LayoutParams()
        val window = mBottomSheetDialog.getWindow()
        layoutParams.copyFrom(window!!.getAttributes())
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        // Only the width is stretched here, so the dialog keeps its own height.
        window.setAttributes(layoutParams)
    }


    /**
     * Each call replaces the heart's click listener, so the same button toggles: a liked profile
     * shows full opacity and the tap unlikes, while an unliked one shows half opacity and the tap
     * likes.
     */
    override fun setLiked(liked: Boolean) {
        if (liked) {
            findViewById<View>(R.id.heartIcon)?.alpha = 1f
            findViewById<View>(R.id.heartIcon)?.setOnClickListener( object : View.OnClickListener{
                override fun onClick(v: View) {
                    presenter.unlike()
                }
            })
        } else {
            findViewById<View>(R.id.heartIcon)?.alpha = 0.5f
            findViewById<View>(R.id.heartIcon)?.setOnClickListener( object : View.OnClickListener{
                override fun onClick(v: View) {
                    presenter.like()
                }
            })
        }
    }

    /**
     * Winked state is shown only through opacity; the wink click listener set in onCreate always
     * calls presenter.wink.
     */
    override fun setWinked(winked: Boolean) {
        if (winked) {
            findViewById<View>(R.id.winkIcon)?.alpha = 1f
        } else {
            findViewById<View>(R.id.winkIcon)?.alpha = 0.5f
        }
    }

    /**
     * Turns a map value into display text: a String is returned as is, an Int as its decimal text,
     * and anything else, including null, a Boolean, a Date or a Double, as the non_applicable
     * string. For example, age 27 gives "27", and height 180.5 gives the non_applicable text.
     */
    private fun getValue(data : HashMap<String, Any?>, key: String): String {
        return if (data[key] is String) {
            data[key] as? String ?: getString(R.string.non_applicable)

        } else if(data[key] is Int) {
            if(((data[key] as? Int).toString()).length > 0)
                (data[key] as? Int).toString()
            else
                getString(R.string.non_applicable)
        } else {
            getString(R.string.non_applicable)
        }
    }

    /**
     * Resolves a string resource and passes it on to the String overload.
     */
    private fun setTitleText(titleId: Int) {
        setTitleText(getString(titleId))
    }

    /**
     * Fills the whole screen from the loaded data. A username equal to the current user's selects
     * the own-profile branch; any other gets the more menu, online or last-seen text, distance and
     * the coach-mark tutorial. Both then set like and wink state, the action buttons, text fields
     * and photos, and finally reveal the content.
     */
    override fun setUserData(data: HashMap<String, Any?>) {
        if (data["username"] == BelrotiaApplication.currentUser?.username) {
            // On the user's own profile, the other-user block is hidden, and the header action
            // opens SettingsActivity instead.
            findViewById<View>(R.id.l_another_user).visibility = View.GONE
            userName = getValue(data, "username")

            (findViewById(R.id.screenAction) as? android.widget.ImageView)?.visibility = View.VISIBLE
            (findViewById(R.id.screenAction) as? android.widget.ImageView)?.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                startActivity(Intent(this@NewProfileActivity, SettingsActivity::class.java));
            }
        })
            setTitleText(R.string.title_me)

        } else {
            // Only other users' profiles get the more menu with block and report.
            userName = getValue(data, "username")
            val moreAction = findViewById(R.id.imgMore) as ImageView?
            moreAction?.setVisibility(View.VISIBLE)
            moreAction?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                showBottomsheetSettings()
            }
        });


            // Only a Boolean true counts as online; any other value shows the last-seen time of
            // "lastSeenAt".
            if (data["online"] == true) {
                (findViewById(R.id.tv_online) as TextView).setText("Online");
            } else {
                (findViewById(R.id.tv_online) as TextView).setText("Last seen ${Converter.dateToStr(data["lastSeenAt"] as Date)}")
            }

            // A missing "hideLocation" is read as false, so the distance is shown.
            val hideLocation = ((data["hideLocation"] as Boolean?)?:false)
            var shown = false
            if(!hideLocation) {
                try {
                    val parseGeoPointUser = BelrotiaApplication.currentUser!!.getParseGeoPoint("location")
                    val parseGeoPointProfile = data["location"]
                    // Distance from the current user's stored location to the profile's "location"
                    // point, in kilometres.
                    val distanceFloat = parseGeoPointUser.distanceInKilometersTo(parseGeoPointProfile as? ParseGeoPoint)
                    // Under 1 km the distance is shown in whole metres, otherwise in whole
                    // kilometres truncated down: 0.42 gives "420 m away", and 3.7 gives "3 km
                    // away".
                    val distance = if (distanceFloat < 1)
                        "%d m away".format((distanceFloat * 1000).toInt())
                    else
                        "%d km away".format(distanceFloat.toInt())
                    (findViewById(R.id.tv_distance) as TextView).setText(distance);
                    // shown is set only after the text is written; any exception above, such as a
                    // missing location, leaves it false.
                    shown = true
                } catch (ex: Exception) {

                }
            } else {
                try {
                    (findViewById(R.id.tv_distance) as TextView).visibility = View.INVISIBLE;
                    (findViewById(R.id.img_distance) as ImageView).visibility = View.INVISIBLE;
                    shown = true
                } catch (ex: Exception){

                }
            }
            // When neither branch finished, the distance text and icon are hidden instead of
            // showing stale or empty values.
            if(!shown){
                (findViewById(R.id.tv_distance) as TextView).visibility = View.INVISIBLE;
                (findViewById(R.id.img_distance) as ImageView).visibility = View.INVISIBLE
            }


            // The profile tutorial runs when "hasSeenProfileCoachmarks" is missing or false.
            if(BelrotiaApplication.currentUser!!.get("hasSeenProfileCoachmarks") != null){
                if(!(BelrotiaApplication.currentUser!!.get("hasSeenProfileCoachmarks") as Boolean)){
                    showTutorial()
                }
            } else {
                showTutorial()
            }

        }
        // Missing or non-Boolean like and wink values are treated as false.
        setLiked(data["liked"] as? Boolean ?: false)
        setWinked(data["winked"] as? Boolean ?: false)
        (findViewById(R.id.videoIcon) as ImageButton?)?.setOnClickListener( object : View.OnClickListener{
            override fun onClick(v: View) {
                // When ads are enabled, the video button opens the premium dialog instead of
                // placing a call.
                if(BelrotiaApplication.instance.loadAd()) {
                    showPremiumDialog()
                } else {
                    presenter.call(this@NewProfileActivity)
                }

            }
        });


        (findViewById(R.id.messageIcon) as ImageButton?)?.setOnClickListener( object : View.OnClickListener{
            override fun onClick(v: View) {
                // Opens a message thread, passing the profile's objectId and username through
                // getValue, so a missing value arrives as the non_applicable text.
                var intent = Intent(this@NewProfileActivity, ThreadActivity::class.java)
                intent.putExtra(ThreadActivity.EXTRA_USER_ID, getValue(data, "objectId"));
                intent.putExtra(ThreadActivity.EXTRA_USER_NAME, getValue(data, "username"));
                startActivity(intent,null)
            }
        });

        (findViewById(R.id.name) as TextView?)?.setText(getValue(data, "username"))

        // Intro and about are hidden when getValue returns the non_applicable text, which covers
        // both a missing value and one that is not a String.
        if (getValue(data, "intro") != getString(R.string.non_applicable)) {
            (findViewById(R.id.intro) as TextView?)?.setText(getValue(data, "intro"))
        } else {
            (findViewById(R.id.intro) as TextView?)?.visibility = View.GONE
        }

        if (getValue(data, "aboutMe") != getString(R.string.non_applicable)) {
            (findViewById(R.id.about) as TextView?)?.setText(getValue(data, "aboutMe"))
        } else {
            (findViewById(R.id.about) as TextView?)?.visibility = View.GONE
        }

        (findViewById(R.id.age) as TextView?)?.setText(getValue(data, "age"))
        (findViewById(R.id.height) as TextView?)?.setText(getValue(data, "height"))
        (findViewById(R.id.weight) as TextView?)?.setText(getValue(data, "weight"))
        (findViewById(R.id.tribe) as TextView?)?.setText(getValue(data, "tribe"))
        (findViewById(R.id.ethnicity) as TextView?)?.setText(getValue(data, "ethnicity"))
        (findViewById(R.id.status) as TextView?)?.setText(getValue(data, "status"))
        (findViewById(R.id.sexuality) as TextView?)?.setText(getValue(data, "sexuality"))
        (findViewById(R.id.gender) as TextView?)?.setText(getValue(data, "gender"))

        // The container is cleared first, because onResume reloads the user and each load would
        // otherwise add the photos again.
        if (data["photos"] != null) {
            (findViewById(R.id.lPhotos) as RelativeLayout).visibility = View.VISIBLE
            (findViewById(R.id.lPhotos) as RelativeLayout).removeAllViews()
            // "photos" is cast to a list of ParseFile, and each item gets its own view.
            val  listFiles = data["photos"] as ArrayList<ParseFile>
            for (pFile: ParseFile in listFiles) {
                val view = View.inflate(this,  R.layout.item_photo_rotate_size, null)
                val imagePhoto = view.findViewById(R.id.imgPhoto) as ImageView
                val size = resources.getDimensionPixelSize(R.dimen.size_photo)
                // The params carry no placement rules, so every thumbnail sits at the same spot in
                // the RelativeLayout, stacked on top of the previous one.
                val params = RelativeLayout.LayoutParams(size, size)
                params.leftMargin = (resources.getDimensionPixelSize(R.dimen.size_margin))
                params.rightMargin = (resources.getDimensionPixelSize(R.dimen.size_margin))
                params.topMargin = (resources.getDimensionPixelSize(R.dimen.size_margin))
                params.bottomMargin = resources.getDimensionPixelSize(R.dimen.size_margin)
                (findViewById(R.id.lPhotos) as RelativeLayout?)?.addView(view,params)
                // Each photo is center-cropped to 200x200 pixels, with the default profile
                // drawable shown while it loads.
                Picasso.with(this).load(pFile.url).centerCrop().resize(200,200).placeholder(R.drawable.ic_profile_default).into(imagePhoto)
                // (1..10).random() returns 1 to 9, so each stacked photo is tilted by 1 to 9
                // degrees.
                view.rotation = (1..10).random().toFloat()
            }
            (findViewById(R.id.lPhotos) as RelativeLayout).setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    showDialogPhotos(data["photos"] as ArrayList<ParseFile>);
                }
            })
        } else {
            (findViewById(R.id.lPhotos) as RelativeLayout).visibility = View.GONE
        }

        (findViewById(R.id.lContainer) as LinearLayout).visibility = View.VISIBLE;
        // Revealing the content and hiding the spinner come last, after every field has been
        // filled.
        showProgress(false)  //hide the spinner
        loadFullScreenAd()
    }

    /**
     * Builds and loads a new interstitial on each call when ads are enabled, but attaches the
     * show-on-load listener only when the application's click counter equals 5; on every other
     * call it only bumps the counter, and the loaded ad is never shown.
     */
    private fun loadFullScreenAd() {
        if(BelrotiaApplication.instance.loadAd()) {
            val mInterstitialAd = InterstitialAd(this)
            mInterstitialAd.adUnitId = resources.getString(R.string.admob_interstitial_id)
            mInterstitialAd.loadAd(com.google.android.gms.ads.AdRequest.Builder().build())
            if (BelrotiaApplication.instance.adsClickItem == 5) {
                mInterstitialAd.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        BelrotiaApplication.instance.resetAdsClickCount()
                        mInterstitialAd.show()
                    }
                }
            } else {
                BelrotiaApplication.instance.addAdsClickCount()
            }
        }
    }

    // Random value from start (inclusive) to endInclusive (exclusive)
    private fun ClosedRange<Int>.random() =
            Random().nextInt(endInclusive - start) +  start

    /**
     * Shows every profile photo in a ViewPager inside a full-screen dialog that closes only
     * through its close button.
     */
    private fun showDialogPhotos(listPhotos: ArrayList<ParseFile>) {
        val layoutInflaterAndroid = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val bottomSheetView = layoutInflaterAndroid.inflate(R.layout.dialog_profile_photos, null)
        val mBottomSheetDialog = Dialog(this, R.style.DialogTheme)
        mBottomSheetDialog.setContentView(bottomSheetView)
        mBottomSheetDialog.setCanceledOnTouchOutside( false)

        val photosadapter = ProfileImagesAdapter(listPhotos)

        val viewPager = bottomSheetView.findViewById(R.id.pager) as ViewPager
        viewPager.setAdapter(photosadapter)

        (bottomSheetView.findViewById(com.belrotia.android.R.id.imgClose) as ImageView).setOnClickListener(View.OnClickListener { mBottomSheetDialog.dismiss() });

        mBottomSheetDialog.show()

        val layoutParams = WindowManager.LayoutParams()
        val window = mBottomSheetDialog.getWindow()
        layoutParams.copyFrom(window!!.getAttributes())
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        window.setAttributes(layoutParams)
    }

    /**
     * The block action asks the presenter to block and closes the sheet; report closes the sheet
     * first and then opens the report dialog. An exception thrown while showing the sheet is
     * caught and the sheet is simply not shown.
     */
    private fun showBottomsheetSettings() {
        val layoutInflaterAndroid = layoutInflater
        val bottomSheetView = layoutInflaterAndroid.inflate(R.layout.modal_bottomsheet_profile, null)
        val mBottomSheetDialog = BottomSheetDialog(this)
        mBottomSheetDialog.setContentView(bottomSheetView)
        mBottomSheetDialog.setCanceledOnTouchOutside(false)

        (bottomSheetView.findViewById(com.belrotia.android.R.id.btn_cancel) as Button).setOnClickListener(View.OnClickListener { mBottomSheetDialog.dismiss() })
        (bottomSheetView.findViewById(com.belrotia.android.R.id.btn_block_user) as Button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                presenter.block()
                mBottomSheetDialog.dismiss()
            }
        });
        (bottomSheetView.findViewById(com.belrotia.android.R.id.btn_report_user) as Button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                mBottomSheetDialog.dismiss()
                showReportDialog()
            }
        });
        try {
            mBottomSheetDialog.show()
        } catch (e:Exception) {
        }
    }

    /**
     * The typed reason is read only when report is tapped, so an empty field sends an empty string
     * to presenter.report.
     */
    private fun showReportDialog() {
        val layoutInflaterAndroid = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val bottomSheetView = layoutInflaterAndroid.inflate(R.layout.dialog_report, null)
        val mBottomSheetDialog = Dialog(this)
        mBottomSheetDialog.setContentView(bottomSheetView)
        mBottomSheetDialog.setCanceledOnTouchOutside(false)
        mBottomSheetDialog.window!!.setBackgroundDrawable(ColorDrawable(
                Color.TRANSPARENT));
        val reasonTxt = bottomSheetView.findViewById(R.id.reason) as EditText
        (bottomSheetView.findViewById(R.id.cancel) as TextView).setOnClickListener(View.OnClickListener { mBottomSheetDialog.dismiss() });
        (bottomSheetView.findViewById(R.id.report) as TextView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                presenter.report(reasonTxt.text.toString())
                mBottomSheetDialog.hide()
            }
        });
        val title = bottomSheetView.findViewById(com.belrotia.android.R.id.title) as TextView
        // The title is built from the userName field.
        title.text = "Report $userName"
        mBottomSheetDialog.show()

        val p = WindowManager.LayoutParams()
        val window = mBottomSheetDialog.getWindow()
        p.copyFrom(window!!.getAttributes())
        p.width = WindowManager.LayoutParams.MATCH_PARENT
        window.setAttributes(p)
    }

    /**
     * Premium upsell: a pager of slides with a circle indicator, an upgrade button that starts the
     * subscription purchase, a close area that can start the tutorial, and a terms button.
     */
    private fun showPremiumDialog() {
        val layoutInflaterAndroid = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val bottomSheetView = layoutInflaterAndroid.inflate(R.layout.dialog_premium, null);
        val mBottomSheetDialog = Dialog(this);
        mBottomSheetDialog.setContentView(bottomSheetView);
        mBottomSheetDialog.setCanceledOnTouchOutside(false);
        mBottomSheetDialog.show();

        val viewPager = bottomSheetView.findViewById(R.id.view_pager) as ViewPager
        viewPager.setAdapter(PremiumAdapter())

        val indicator = bottomSheetView.findViewById(R.id.circle_indicator) as CircleIndicator
        indicator.setViewPager(viewPager)

        (bottomSheetView.findViewById(R.id.upgradeButton) as Button).setOnClickListener(View.OnClickListener {
            mBottomSheetDialog.dismiss()
            // whenReady defers the purchase until the billing service is connected; the purchase
            // flow created in onCreate gets the result, which reaches PurchaseListener.
            mCheckout.whenReady(object : Checkout.EmptyListener() {
                override fun onReady(requests: BillingRequests) {
                    requests.purchase("subs", "premium_subscription_11_95", null, mCheckout.purchaseFlow)
                }
            })
        });

        (bottomSheetView.findViewById(R.id.lClose) as LinearLayout?)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                mBottomSheetDialog.dismiss()
                // Closing the dialog starts the tutorial when "hasSeenMainCoachmarks" is missing
                // or false.
                if(BelrotiaApplication.currentUser!!.get("hasSeenMainCoachmarks") != null){
                        if(!(BelrotiaApplication.currentUser!!.get("hasSeenMainCoachmarks") as Boolean)){
                            showTutorial()
                        }
                } else {
                    showTutorial()
                }
            }
        })

        (bottomSheetView.findViewById(R.id.termsButton) as Button).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Opens the terms page in whatever app handles a VIEW intent for that address.
                val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/terms/"));
                startActivity(viewIntent);
            }
        });

        // The dialog window is made transparent and full-screen, so the dialog layout draws its
        // own background.
        mBottomSheetDialog.window!!.setBackgroundDrawable(ColorDrawable(
                Color.TRANSPARENT));

        val p = WindowManager.LayoutParams()
        val window = mBottomSheetDialog.getWindow()
        p.copyFrom(window!!.getAttributes())
        p.width = WindowManager.LayoutParams.MATCH_PARENT
        p.height = WindowManager.LayoutParams.MATCH_PARENT
        window.setAttributes(p)
    }

    /**
     * Billing results come back as activity results, so they must be forwarded to the checkout or
     * the purchase flow never completes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mCheckout.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        mCheckout.stop()
        super.onDestroy()
    }

    override fun finishActivity() {
        finish()
    }

    /**
     * Resolves a string resource and shows it through the String overload.
     */
    override fun showMessage(code: Int) {
        showMessage(getString(code))
    }

    /**
     * The Snackbar is anchored to the header image view.
     */
    override fun showMessage(message: String) {
        Snackbar.make(findViewById(R.id.profileMainPic), message, Snackbar.LENGTH_SHORT).show()
    }

    private inner class InventoryCallback : Inventory.Callback {
        override fun onLoaded(products: Inventory.Products) {
        }
    }

    internal inner class PurchaseListener : EmptyRequestListener<Purchase>() {
        val newProfileActivity get() = this@NewProfileActivity

        /**
         * The purchase token is sent to the "upgradePremium" cloud function, and the user is
         * reloaded only when that call reports no error, so the screen reflects the new status.
         */
        override fun onSuccess(purchase: Purchase) {
            ParseCloud.callFunctionInBackground("upgradePremium", mapOf("receipt" to purchase.token), FunctionCallback<Any> { _, e ->
                if (e == null) {
                    presenter.loadUser(intent.getStringExtra(EXTRA_USER_ID))
                }
            })
        }

        override fun onError(response: Int, e: Exception) {
        }
    }

    /**
     * Filled in onCreate by the checkout's makeInventory.
     */
    var mInventory: Inventory? = null

    /**
     * Created when the activity is constructed, from the billing object that BelrotiaApplication
     * holds; onCreate starts it.
     */
    var mCheckout: ActivityCheckout = Checkout.forActivity(this, com.belrotia.android.BelrotiaApplication.instance.billing)

    /**
     * Marks the profile coach marks as seen on the server right away (the answer replaces the
     * current user), then walks the user through five targets in order: video, message, wink,
     * heart and more. Each dismiss retargets the shared builder to the next view and shows a new
     * guide; dismissing the last one stops the chain.
     */
    private fun showTutorial(){
        ParseCloud.callFunctionInBackground("updateInfo", mapOf("hasSeenProfileCoachmarks" to true), NewProfileActivityShowTutorialClosure)
        BelrotiaApplication.tutorialProfile = false
        builder = GuideView.Builder(this)
                .setTitle("Start video chat!")
                .setContentText("Next!")
                .setGravity(GuideView.Gravity.center)
                .setDismissType(GuideView.DismissType.anywhere)
                .setTargetView(findViewById(R.id.videoIcon) as ImageButton)
                .setGuideListener(object : GuideView.GuideListener{
                    override fun onDismiss(view: View) {
                        // The dismissed view picks the next step; the builder is retargeted here
                        // and then built and shown once after the branches.
                        if(view == findViewById(R.id.videoIcon)) {
                            builder!!.setTargetView(findViewById(R.id.messageIcon) as ImageButton)
                                    .setTitle("Send a message!")
                                    .setContentText("Next!")
                                    .build()
                        } else if(view == findViewById(R.id.messageIcon)) {
                            builder!!.setTargetView(findViewById(R.id.winkIcon) as ImageButton)
                                    .setTitle("Wink!")
                                    .setContentText("Next!")
                                    .build()
                        } else if(view == findViewById(R.id.winkIcon)) {
                            builder!!.setTargetView(findViewById(R.id.heartIcon) as ImageButton)
                                    .setTitle("Favorite this user!")
                                    .setContentText("Next!")
                                    .build()
                        } else if(view == findViewById(R.id.heartIcon)) {
                            builder!!.setTargetView(findViewById(R.id.imgMore) as ImageView)
                                    .setTitle("Block or report this user.")
                                    .setContentText("Done!")
                                    .build()
                        } else if(view == findViewById(R.id.imgMore)) {
                            // Dismissing the last guide returns before another one is built.
                            return
                        }
                        mGuideView = builder!!.build()
                        mGuideView!!.show()
                    }
                })
        // Shows the first guide, which points at the video button.
        mGuideView = builder!!.build()
        mGuideView!!.show()
    }

    /**
     * The banner stays hidden until an ad actually loads; the listener makes it visible then. When
     * ads are disabled, no request is made, so it stays hidden.
     */
    internal fun loadAdmobBanner() {
        val mAdView = findViewById(com.belrotia.android.R.id.adView) as AdView
        val adRequest = AdRequest.Builder().build()
        if(BelrotiaApplication.instance.loadAd()) {
            mAdView.loadAd(adRequest)
        }
        mAdView.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                mAdView.visibility = View.VISIBLE
            }
        })
    }
}
