/*
 * Shows one user's profile. onCreate binds the views and registers this activity with the
 * presenter, and onResume asks the presenter to load the user named in the launching intent. The
 * presenter reports back through the ProfileView methods, mainly setUserData, which fills the
 * screen from a loosely typed map and switches between own-profile mode (settings button, no
 * message/like/wink) and other-user mode (distance, like and wink state, block menu, interstitial
 * ad). Photo taps open full-screen dialogs, either one zoomable picture or a pager of all photos.
 * Banner and interstitial ads load only when the application object's loadAd() allows.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.alexvasilkov.gestures.views.GestureImageView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.parse.ParseFile
import com.parse.ParseGeoPoint
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.ProfilePresenter
import com.belrotia.android.presentation.ProfilePresenterImpl
import com.belrotia.android.view.ProfileView
import com.belrotia.android.view.adapter.ProfileImagesAdapter

import java.util.ArrayList
import java.util.HashMap
import java.util.Random

import kotlin.ranges.ClosedRange

class ProfileActivity : AppCompatActivity(), ProfileView {

    companion object {
        /**
         * Prefixing the key with the class's simple name gives "ProfileActivity.EXTRA_USER_ID",
         * which keeps it apart from extras other screens put in the same intent.
         */
        val EXTRA_USER_ID = ProfileActivity::class.java.simpleName + ".EXTRA_USER_ID"

        /**
         * Entry point for other screens; the user id travels as the single extra that onCreate
         * checks and onResume reads again.
         */
        fun startActivity(context: Context, userId: String) {
            val intent = Intent(context, ProfileActivity::class.java)
            intent.putExtra(EXTRA_USER_ID, userId)
            ContextCompat.startActivity(context, intent, null)
        }
    }

    /**
     * Properties required by ProfileView; of these, onCreate assigns only elements, progressLoader
     * and screenTitle, so the others remain null in this class.
     */
    override var viewContext: Context? = null
    override var elements: List<View>? = null
    override var headerAction: ImageView? = null
    override var headerButtons: RadioGroup? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null
    override var progressLoader: View? = null
    override var screenTitle: TextView? = null
    override var badge: TextView? = null

    /**
     * onCreate must call setView before onResume calls loadUser, so the presenter has a view to
     * report to.
     */
    var presenter: ProfilePresenter = ProfilePresenterImpl()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        loadAdmobBanner()

        elements = listOf(
                findViewById<NestedScrollView>(R.id.profileContent)
        )

        progressLoader = findViewById(R.id.progress_loader)
        screenTitle = findViewById(R.id.screenTitle)
        // The casts use nullable targets, so a missing id yields null, but an id bound to a
        // different widget type throws ClassCastException.
        messageBtn = findViewById<View>(R.id.btnMessage) as ImageButton?
        likeBtn = findViewById<View>(R.id.btnLike) as ImageButton?
        settingsBtn = findViewById<View>(R.id.btnSettings) as ImageView?
        winkBtn = findViewById<View>(R.id.btnWink) as ImageButton?

        winkBtn?.setOnClickListener {
            presenter.wink()
        }

        // The outer lookup is not null-safe, so the lProfilePic container must exist in the layout
        // even though profilePic itself may be null.
        profilePic = findViewById<View>(R.id.lProfilePic)
                .findViewById<View>(R.id.profilePic) as ImageView?
        username = findViewById<View>(R.id.txtUsername) as TextView?
        intro = findViewById<View>(R.id.intro) as TextView?
        aboutMe = findViewById<View>(R.id.txtAboutMe) as TextView?
        age = findViewById<View>(R.id.txtAge) as TextView?
        weight = findViewById<View>(R.id.txtWeight) as TextView?
        height = findViewById<View>(R.id.txtHeight) as TextView?
        tribe = findViewById<View>(R.id.txtTribe) as TextView?
        ethnicity = findViewById<View>(R.id.txtEthnicity) as TextView?
        status = findViewById<View>(R.id.txtStatus) as TextView?
        sexuality = findViewById<View>(R.id.txtSexuality) as TextView?
        gender = findViewById<View>(R.id.txtGender) as TextView?

        setTitleText(R.string.title_profile)

        presenter.view = this

        val userId = intent.getStringExtra(EXTRA_USER_ID)
        // When finish() is called inside onCreate, Android goes straight to onDestroy, so onResume
        // and its loadUser call do not run for an empty id.
        if (userId.isEmpty()) {
            finish()
            return
        }
    }

    /**
     * Tapping outside does not close the sheet; every button dismisses it, and only the block
     * button calls the presenter first.
     */
    private fun showBottomsheetSettings() {
        val view = layoutInflater.inflate(R.layout.modal_bottomsheet_profile, null)
        val bottomsheetDialog = BottomSheetDialog(this)
        bottomsheetDialog.setContentView(view)
        bottomsheetDialog.setCanceledOnTouchOutside(false)
        (view?.findViewById<View>(R.id.btn_cancel) as Button).setOnClickListener {
            bottomsheetDialog.dismiss()
        }
        (view?.findViewById<View>(R.id.btn_block_user) as Button).setOnClickListener {
            presenter.block()
            bottomsheetDialog.dismiss()
        }
        (view?.findViewById<View>(R.id.btn_report_user) as Button).setOnClickListener {
            bottomsheetDialog.dismiss()
        }
        bottomsheetDialog.show()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning from settings or a thread reloads the user and
        // calls setUserData again.
        presenter.loadUser(intent.getStringExtra(EXTRA_USER_ID))
    }

    var aboutMe: TextView? = null
    var age: TextView? = null
    var weight: TextView? = null
    var height: TextView? = null
    var intro: TextView? = null
    var messageBtn: ImageButton? = null
    var likeBtn: ImageButton? = null
    var winkBtn: ImageButton? = null
    var profilePic: ImageView? = null
    var settingsBtn: ImageView? = null
    var username: TextView? = null
    var tribe: TextView? = null
    var ethnicity: TextView? = null
    var status: TextView? = null
    var sexuality: TextView? = null
    var gender: TextView? = null


    /**
     * The banner becomes visible only from onAdLoaded, so when loadAd() returns false no request
     * is sent and the view keeps the visibility the layout gives it.
     */
    private fun loadAdmobBanner() {
        val adView = findViewById(R.id.adView) as AdView
        val adRequest = AdRequest.Builder().build()
        if (BelrotiaApplication.instance.loadAd()) {
            adView.loadAd(adRequest)
        }
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Each call replaces the click listener, so the button's next tap always does the opposite of
     * the state shown: unlike at full opacity, like at half.
     */
    override fun setLiked(liked: Boolean) {
        if (liked) {
            likeBtn?.alpha = 1.0f
            likeBtn?.setOnClickListener { presenter.unlike() }
        } else {
            likeBtn?.alpha = .5f
            likeBtn?.setOnClickListener { presenter.like() }
        }
    }

    /**
     * Only the opacity changes here; the click listener from onCreate always calls wink, whatever
     * the state.
     */
    override fun setWinked(winked: Boolean) {
        if (winked) {
            winkBtn?.alpha = 1.0f
        } else {
            winkBtn?.alpha = .5f
        }
    }

    /**
     * A String is returned unchanged and an Int becomes its decimal text, e.g. age 27 gives "27".
     * Anything else, such as a missing key, null, a Boolean or a Double like 180.5, gives the
     * non_applicable text. Callers compare against that text to detect absence, so a stored string
     * equal to it also counts as missing.
     */
    private fun getValue(data: HashMap<String, Any?>, key: String): String {
        return if (data.get(key) is String) (data.get(key) as? String ?: getString(R.string.non_applicable))
        else if (data.get(key) is Int && (data.get(key) as? Int).toString().length > 0) {
            (data.get(key) as? Int).toString()
        } else getString(R.string.non_applicable)
    }

    private fun setTitleText(titleId: Int) = setTitleText(getString(titleId))

    override fun setUserData(data: HashMap<String, Any?>) {
        // Show user's profile info
        if (data.get("username") == BelrotiaApplication.currentUser?.username) {
            settingsBtn?.visibility = View.VISIBLE
            settingsBtn?.setOnClickListener {
                startActivity(Intent(this, SettingsActivity::class.java))
            }

            setTitleText(R.string.title_me)

            messageBtn?.visibility = View.GONE
            likeBtn?.visibility = View.GONE
            winkBtn?.visibility = View.GONE

        } else {
            var hideLocation = false

            // A missing key leaves hideLocation false, but a value that is not a Boolean throws
            // here, outside the try below.
            if (data.get("hideLocation") != null) {
                hideLocation = (data.get("hideLocation") as Boolean)
            }

            if (!hideLocation) {
                try {
                    // The forced non-null current user, the location casts and the distance call
                    // all sit inside the try, so any failure quietly leaves the distance label
                    // hidden.
                    val distanceFrom = BelrotiaApplication.currentUser!!.getParseGeoPoint("location")
                            .distanceInKilometersTo(data["location"] as? ParseGeoPoint)

                    // toInt truncates: 3.7 km shows "3 km", and 0.42 km falls under 1 and becomes
                    // 420, so it shows "420 m".
                    var titleDistance: String = String.format("%d km", distanceFrom.toInt())

                    if(distanceFrom < 1){
                        titleDistance  = String.format("%d m", (distanceFrom * 1000).toInt())
                    }
                    findViewById<TextView>(R.id.distanceTitle).setText(titleDistance)

                    findViewById<TextView>(R.id.distanceTitle).visibility = View.VISIBLE
                } catch (e: Exception) {

                }
            }

            // Interstitials are considered only when viewing someone else's profile.
            loadFullScreenAd()

            findViewById<ImageView>(R.id.imgMore)?.visibility = View.VISIBLE

            findViewById<ImageView>(R.id.imgMore)?.setOnClickListener({
                showBottomsheetSettings()
            })

            // A missing or non-Boolean value counts as not liked or not winked.
            setLiked(data.get("liked") as? Boolean ?: false)
            setWinked(data.get("winked") as? Boolean ?: false)

            messageBtn?.setOnClickListener {
                val intent = Intent(this, ThreadActivity::class.java)
                // Both extras pass through getValue, so a missing objectId or username reaches
                // ThreadActivity as the non_applicable text.
                intent.putExtra(ThreadActivity.EXTRA_USER_ID, getValue(data, "objectId"))
                intent.putExtra(ThreadActivity.EXTRA_USER_NAME, getValue(data, "username"))
                startActivity(intent, null)
            }
        }

        if (profilePic != null) {
            try {
                // If the thumbnail is missing or is not a ParseFile, the cast throws, the catch
                // swallows it and Picasso is never called, so the image stays as the layout set
                // it.
                val photo = data["thumbnail"] as ParseFile
                Picasso.with(this).load(photo.getUrl()).fit().placeholder(R.drawable.ic_profile_default).into(profilePic)
            } catch (ex: Exception) {
            }

            // The lambda captures this call's data, and each setUserData call replaces the
            // listener, so a tap always uses the most recent user map.
            profilePic?.setOnClickListener {
                val img = data["photo"] as? ParseFile ?: return@setOnClickListener
                val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = layoutInflater.inflate(R.layout.modal_bottomsheet_photo, null)
                val dialog = Dialog(this@ProfileActivity, R.style.DialogTheme)
                dialog.setContentView(view)
                dialog.setCanceledOnTouchOutside(false)

                val bigPic = view?.findViewById<View>(R.id.imgBigPhoto) as GestureImageView
                // Zoom is capped at 6x, and double-tap jumps to 3x.
                bigPic.controller.settings
                        .setMaxZoom(6.0f)
                        .setDoubleTapZoom(3.0f)

                // centerInside with resize scales the image to fit within 500 by 500 pixels and
                // keeps its aspect ratio.
                Picasso.with(this).load(img.getUrl())
                        .centerInside()
                        .resize(500, 500)
                        .placeholder(R.drawable.ic_profile_default)
                        .error(R.drawable.ic_profile_default)
                        .into(bigPic)

                (view?.findViewById<View>(R.id.imgPhotoClose) as ImageView).setOnClickListener {
                    dialog.dismiss()
                }
                dialog.show()

                // The size is applied after show(); copyFrom keeps the dialog's other window
                // attributes and only width and height become MATCH_PARENT, making it full screen.
                val lp = WindowManager.LayoutParams()
                val window = dialog.window
                lp.copyFrom(window.attributes)
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.MATCH_PARENT
                window.attributes = lp
            }
        }

        username?.text = getValue(data, "username")
        // Optional texts are hidden when getValue reports them absent, so no non_applicable
        // placeholder appears for intro or about me.
        if (getValue(data, "intro") != getString(R.string.non_applicable)) {
            intro?.text = getValue(data, "intro")
        } else {
            intro?.visibility = View.GONE
        }

        if (getValue(data, "aboutMe") != getString(R.string.non_applicable)) {
            aboutMe?.text = getValue(data, "aboutMe")
        } else {
            aboutMe?.visibility = View.GONE
        }

        // Unlike intro and aboutMe, these fields display the non_applicable text when a value is
        // missing.
        age?.text = getValue(data, "age")
        height?.text = getValue(data, "height")
        weight?.text = getValue(data, "weight")
        tribe?.text = getValue(data, "tribe")
        ethnicity?.text = getValue(data, "ethnicity")
        status?.text = getValue(data, "status")
        sexuality?.text = getValue(data, "sexuality")
        gender?.text = getValue(data, "gender")


        // The container is cleared first because setUserData runs again on every resume, and
        // thumbnails would otherwise pile up.
        if (data.get("photos") != null) {
            findViewById<RelativeLayout>(R.id.lPhotos).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.lPhotos).removeAllViews()
            val photos = data["photos"] as ArrayList<ParseFile>

            for (file in photos) {
                val photoView = View.inflate(this, R.layout.item_photo_rotate_size, null)
                val imgPhoto = photoView.findViewById<View>(R.id.imgPhoto) as ImageView
                // Each thumbnail is a size_photo square with size_margin on every side; with no
                // positioning rules, RelativeLayout places them all at the top-left, so they
                // overlap.
                var lp = RelativeLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.size_photo), resources.getDimensionPixelSize(R.dimen.size_photo))
                lp.leftMargin = resources.getDimensionPixelSize(R.dimen.size_margin)
                lp.rightMargin = resources.getDimensionPixelSize(R.dimen.size_margin)
                lp.topMargin = resources.getDimensionPixelSize(R.dimen.size_margin)
                lp.bottomMargin = resources.getDimensionPixelSize(R.dimen.size_margin)
                findViewById<RelativeLayout>(R.id.lPhotos)?.addView(photoView, lp)

                Picasso.with(this).load(file.getUrl()).centerInside().resize(500, 500).placeholder(R.drawable.ic_profile_default).into(imgPhoto)
                // nextInt(10 - 0) + 0 gives 0 to 9, so each overlapping photo is tilted by 0 to 9
                // degrees and the stack looks scattered.
                var rotationValue: Int = (0..10).random()
                photoView.setRotation(rotationValue.toFloat())
            }

            // A tap anywhere on the stack opens the pager dialog with the same photo list.
            findViewById<RelativeLayout>(R.id.lPhotos).setOnClickListener {
                showDialogPhotos(data["photos"] as ArrayList<ParseFile>)
            }
        } else {
            findViewById<RelativeLayout>(R.id.lPhotos).visibility = View.GONE
        }

        // The loading indicator is hidden only after every field and photo has been bound.
        showProgress(false)
    }

    /**
     * A new interstitial is created and requested on each call. When the application's
     * adsClickItem equals 5, the ad is shown as soon as it loads; otherwise the ad is not shown
     * and the counter is incremented. For example, at 4 this visit raises it to 5, and the next
     * visit shows the ad, which sets the counter back to 0 once it has loaded.
     */
    private fun loadFullScreenAd() {
        if (BelrotiaApplication.instance.loadAd()) {
            val interstitialAd = InterstitialAd(this)
            interstitialAd.adUnitId = getResources().getString(R.string.admob_interstitial_id)
            interstitialAd.loadAd(AdRequest.Builder().build())
            if (BelrotiaApplication.instance.adsClickItem == 5) {
                interstitialAd.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        BelrotiaApplication.instance.resetAdsClickCount()
                        interstitialAd.show()
                    }
                }
            } else {
                BelrotiaApplication.instance.addAdsClickCount()
            }
        }
    }

    // Random value from start (inclusive) to endInclusive (exclusive)
    private fun ClosedRange<Int>.random() = Random().nextInt(endInclusive - start) + start

    /**
     * Same full-screen dialog pattern as the single-photo view, but a ViewPager backed by
     * ProfileImagesAdapter lets the user swipe through every photo.
     */
    private fun showDialogPhotos(photos: ArrayList<ParseFile>) {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_profile_photos, null)
        val dialog = Dialog(this@ProfileActivity, R.style.DialogTheme)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)

        (view?.findViewById<View>(R.id.viewpager) as ViewPager).adapter = ProfileImagesAdapter(photos)
        (view?.findViewById<View>(R.id.imgPhotoClose) as ImageView).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        // The window is resized after show(), the same as in the single-photo dialog.
        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        lp.copyFrom(window.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = lp
    }

    /**
     * Lets the presenter close this screen through the view interface.
     */
    override fun finishActivity() {
        finish()
    }

    /**
     * The resource overload resolves the text and delegates; the Snackbar is anchored to
     * profileContent, so that view must exist.
     */
    override fun showMessage(code: Int) = showMessage(getString(code))
    override fun showMessage(message: String) {
        Snackbar.make(findViewById(R.id.profileContent),
                message,
                Snackbar.LENGTH_SHORT).show()
    }
}
