/*
 * Edits the signed-in user's profile. It fills spinners and text fields from the cached Parse
 * user, lets the user crop a new square photo, and compresses that photo into a thumbnail and a
 * full-size image. On save it sends everything to the `updateInfo` cloud function. The private
 * `fields` map is shared by the photo callbacks and the save path: photo entries arrive
 * asynchronously, and save sends whatever the map holds at that moment. While the screen is
 * visible, a local broadcast and every resume re-check whether the user is flagged `inSetup`; if
 * so, a blocking dialog sends them back into registration. Account removal runs through two
 * dialogs in sequence.
 */
package com.belrotia.android.view.activity

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.parse.FunctionCallback
import com.parse.GetCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser
import com.squareup.picasso.Picasso
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.view.NoDefaultSpinner
import com.belrotia.android.view.ProfileView
import com.belrotia.android.view.activity.registration.Registration5StepActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.util.HashMap

/**
 * Progress and title handling are passed to the default implementations in `ProfileView`; the
 * liked, winked, finish and data callbacks are empty here.
 */
class EditProfileActivity : AppCompatActivity(), ProfileView
{
    var profilePic: ImageView? = null
    var intro: TextView? = null
    var aboutMe: TextView? = null
    // Age, weight and height spinners hold integer ranges as strings. `setUserData` rebuilds the
    // same ranges to find positions, so the ranges in `onCreate` and `setUserData` must stay
    // identical.
    var age: NoDefaultSpinner? = null
    var weight: NoDefaultSpinner? = null
    var height: NoDefaultSpinner? = null

    var tribe: NoDefaultSpinner? = null
    var ethnicity: NoDefaultSpinner? = null
    var status: NoDefaultSpinner? = null
    var sexuality: NoDefaultSpinner? = null
    var gender: NoDefaultSpinner? = null
    // These overridden properties satisfy `ProfileView`; only title, header action, progress
    // loader and elements are assigned in `onCreate`.
    override var viewContext: Context? = null
    override var screenTitle: TextView? = null
    override var headerAction: ImageView? = null


    override var headerButtons: RadioGroup? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null

    override var progressLoader: View? = null
    override var elements: List<View>? = null
    override var badge: TextView? = null

    // Loaded in `onCreate` from the same resources as the spinner adapters, so an index found in
    // one of these arrays is the matching spinner position. Reading them before `onCreate` throws,
    // because they are `lateinit`.
    lateinit var ethnicities: Array<String>
    lateinit var genders: Array<String>
    lateinit var sexualities: Array<String>
    lateinit var statuses: Array<String>
    lateinit var tribes: Array<String>

    // Values waiting to be sent to `updateInfo`. The map lives as long as the activity and is
    // never cleared, so a photo processed earlier stays in it for later saves.
    internal val fields = HashMap<String, Any?>()

    // Registered only between `onStart` and `onStop` through `LocalBroadcastManager`, so
    // broadcasts are handled only while the screen is visible.
    private val broadCastSelfie: BroadcastReceiver =
            object : BroadcastReceiver()
            {
                override fun onReceive(contxt: Context?, intent: Intent?)
                {
                    Log.e("onPushReceive", "resubmit your verification GOT1 ${if (intent == null) null else intent.action}")
                    when (intent?.action)
                    {
                        "BROADCAST_RESUBMIT_PHOTO" ->
                        {
                            checkSelfie()
                        }
                    }
                }
            }

    // Refetches the current user in the background, then reads `ParseUser.getCurrentUser()` rather
    // than the callback's object. It shows the resubmit dialog only when `inSetup` is present and
    // true. Any exception, such as a missing user or a non-Boolean value, is swallowed and nothing
    // is shown.
    private fun checkSelfie()
    {
        Log.e("onPushReceive", "resubmit your verification checkSelfie")
        try
        {
            ParseUser.getCurrentUser().fetchInBackground(
                    object : GetCallback<ParseObject>
                    {
                        override fun done(obj: ParseObject?, e: ParseException?)
                        {
                            BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
                            try
                            {
                                // Without this check, casting a missing value to `Boolean` would
                                // throw; the catch below would hide that anyway.
                                if (BelrotiaApplication.currentUser!!["inSetup"] != null)
                                {
                                    val inSetup = BelrotiaApplication.currentUser!!["inSetup"] as Boolean
                                    if (inSetup)
                                    {
                                        showResubmitDialog()
                                    }
                                }

                            } catch (xc: Exception)
                            {
                            }
                        }
                    })
        } catch (xc: Exception)
        {
        }
    }


    // The dialog cannot be cancelled by touch or back, so its yes button is the only way out. That
    // button opens `Registration5StepActivity` with `isResubmit` and calls `finishAffinity`,
    // closing this task's activities.
    private fun showResubmitDialog()
    {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.dialog_resubmit_selfie, null)
        val dialog = Dialog(this)
        dialog.setContentView(v)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        v.findViewById<TextView>(R.id.yesButton).setOnClickListener(View.OnClickListener {
            val intent = Intent(this, Registration5StepActivity::class.java)
            intent.putExtra("isResubmit", true)
            startActivity(intent)
            finishAffinity()
            dialog.dismiss()
        })
        dialog.show()
        // The width is changed after `show()`. Copying the existing attributes first keeps every
        // other window setting and widens only the width to full screen.
        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        lp.copyFrom(window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = lp
    }

    override fun onStart()
    {
        super.onStart()
        LocalBroadcastManager.getInstance(this@EditProfileActivity).registerReceiver(broadCastSelfie, IntentFilter("BROADCAST_RESUBMIT_PHOTO"))
    }

    override fun onStop()
    {
        super.onStop()
        LocalBroadcastManager.getInstance(this@EditProfileActivity).unregisterReceiver(broadCastSelfie)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_profile)

        BelrotiaApplication.app.inject(this)



        loadAdmobBanner()


        // Assigned before any `showProgress` call, since saving and photo processing call it
        // later.
        elements = listOf<View>(findViewById<NestedScrollView>(R.id.edit_profile_form))
        progressLoader = findViewById(R.id.edit_profile_progress)
        screenTitle = findViewById(R.id.screenTitle)
        headerAction = findViewById(R.id.headerAction)
        setTitleText(resources.getString(R.string.edit_profile))

        ethnicities = resources.getStringArray(R.array.choices_ethnicity)
        genders = resources.getStringArray(R.array.choices_gender)
        sexualities = resources.getStringArray(R.array.choices_sexuality)
        statuses = resources.getStringArray(R.array.choices_status)
        tribes = resources.getStringArray(R.array.choices_tribe)



        profilePic = findViewById(R.id.profilePic)
        intro = findViewById(R.id.edit_profile_intro_field)
        aboutMe = findViewById<TextView>(R.id.edit_profile_about)
        age = findViewById<NoDefaultSpinner>(R.id.edit_profile_age)
        weight = findViewById<NoDefaultSpinner>(R.id.edit_profile_weight)
        height = findViewById<NoDefaultSpinner>(R.id.edit_profile_height)
        tribe = findViewById<NoDefaultSpinner>(R.id.edit_profile_tribe)
        ethnicity = findViewById<NoDefaultSpinner>(R.id.edit_profile_ethnicity)
        status = findViewById<NoDefaultSpinner>(R.id.edit_profile_status)
        sexuality = findViewById<NoDefaultSpinner>(R.id.edit_profile_sexuality)
        gender = findViewById<NoDefaultSpinner>(R.id.edit_profile_gender)

        // Ethnicity, gender, sexuality, status and tribe adapters use the same string-array
        // resources loaded above, which keeps the positions aligned with `setUserData`.
        ethnicity?.setAdapter(ArrayAdapter.createFromResource(this@EditProfileActivity, R.array.choices_ethnicity, android.R.layout.simple_list_item_1))
        gender?.setAdapter(ArrayAdapter.createFromResource(this@EditProfileActivity, R.array.choices_gender, android.R.layout.simple_list_item_1))

        // Height 140..220 gives 81 entries, weight 100..300 gives 201 and age 18..70 gives 53.
        // Position 0 is always the range start, e.g. "140".
        height?.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, (140..220).toMutableList().map { it.toString() }.toList()))
        weight?.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, (100..300).toMutableList().map { it.toString() }.toList()))
        age?.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, (18..70).toMutableList().map { it.toString() }.toList()))
        sexuality?.setAdapter(ArrayAdapter.createFromResource(this@EditProfileActivity, R.array.choices_sexuality, android.R.layout.simple_list_item_1))
        status?.setAdapter(ArrayAdapter.createFromResource(this@EditProfileActivity, R.array.choices_status, android.R.layout.simple_list_item_1))
        tribe?.setAdapter(ArrayAdapter.createFromResource(this@EditProfileActivity, R.array.choices_tribe, android.R.layout.simple_list_item_1))


        // Must run after the adapters are set, because `setSelection` picks positions inside those
        // adapters.
        setUserData()
        findViewById<TextView>(R.id.tvEditPhoto).setOnClickListener(View.OnClickListener {

            startActivity(Intent(this@EditProfileActivity, EditProfilePhotoActivity::class.java))

        })

        findViewById<ImageView>(R.id.profilePic)?.setOnClickListener(View.OnClickListener {

            // Opens the cropper for a 1:1 rectangle, scaled to 640×640 at JPEG quality 90. The
            // result returns to `onActivityResult` under `CROP_IMAGE_ACTIVITY_REQUEST_CODE`.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setOutputCompressQuality(90)
                    .setRequestedSize(640, 640)
                    .setAspectRatio(1, 1)
                    .start(this@EditProfileActivity)
        })

        findViewById<Button>(R.id.buttonSave).setOnClickListener(View.OnClickListener {
            retrieveFields()
        })

        findViewById<Button>(R.id.deactivateAccountButton).setOnClickListener(View.OnClickListener {
            showRemoveAccountDialog()
        })


    }

    override fun onResume()
    {
        super.onResume()
        // Repeats the setup check every time the screen returns to the foreground, not only when
        // the broadcast arrives.
        checkSelfie()
    }

    // First step of removal: cancel is handled by `RemoveAccountCancelClickListener`, and yes
    // dismisses this dialog and opens the reason dialog.
    private fun showRemoveAccountDialog()
    {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.dialog_remove_account_sure, null)
        val dialog = Dialog(this)
        dialog.setContentView(v)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        v.findViewById<TextView>(R.id.cancelButton).setOnClickListener(RemoveAccountCancelClickListener(dialog))
        v.findViewById<TextView>(R.id.yesButton).setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            showReportRemoveAccount()
        })
        dialog.show()
        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        lp.copyFrom(window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = lp
    }

    private fun showReportRemoveAccount()
    {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.dialog_report_remove_account, null)
        val dialog = Dialog(this)
        dialog.setContentView(v)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The reason field and the dialog are handed to `ReportRemoveAccountClickListener`, which
        // receives the typed text when ok is pressed.
        val reason = v.findViewById<EditText>(R.id.reason)
        v.findViewById<TextView>(R.id.okButton).setOnClickListener(ReportRemoveAccountClickListener(this, reason, dialog))
        v.findViewById<TextView>(R.id.title).setText(String.format(resources.getString(R.string.sorry_remove), BelrotiaApplication.currentUser?.getUsername()))
        dialog.show()
        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        lp.copyFrom(window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = lp
    }

    // An ad is requested only when `BelrotiaApplication.instance.loadAd()` returns true, but the
    // listener is attached either way.
    fun loadAdmobBanner()
    {
        val adView = findViewById<View>(R.id.adView) as AdView
        val adRequest = AdRequest.Builder().build()

        if (BelrotiaApplication.instance.loadAd())
        {
            adView.loadAd(adRequest)
        }
        adView.adListener = AdmobBannerListener(adView)

    }

    // Only the crop request code is handled. On success the cropped image is decoded from its URI;
    // if decoding fails, `bmp` stays null and nothing further happens. A crop error shows a toast
    // with the library's error.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {

        when (requestCode)
        {
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE ->
            {

                val result = CropImage.getActivityResult(data)
                if (resultCode == android.app.Activity.RESULT_OK)
                {
                    var bmp: Bitmap? = null
                    try
                    {
                        bmp = MediaStore.Images.Media.getBitmap(this.contentResolver, result.uri)
                    } catch (e: Exception)
                    {
                    }

                    if (bmp != null)
                        getLowPhoto(bmp)

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
                {
                    Toast.makeText(this@EditProfileActivity, "Cropping failed: " + result.error, Toast.LENGTH_LONG).show()
                }

            }


        }
    }


    // First stage of the photo pipeline. The low-resolution bytes become the `thumbnail` file;
    // only then does the high-resolution stage start, and the preview is updated from the cropped
    // bitmap. If this stage fails, no `photo` is ever produced.
    private fun getLowPhoto(imgData: Bitmap)
    {
        RegistrationActivity.BitmapLowProcessTask(object : RegistrationActivity.BitmapHelper
        {
            override fun savePhotoBytes(bytes: ByteArray)
            {
                val file = ParseFile("image.jpg", bytes)
                fields["thumbnail"] = file
                getHightPhoto(imgData)
                findViewById<ImageView>(R.id.profilePic).setImageBitmap(imgData)
            }

            override fun error()
            {
                showProgress(false)
                showMessage("Error saving profile picture")
            }
        }).execute(imgData)
    }

    // Second stage, which stores the full-size file under `photo`. On failure it removes
    // `thumbnail` too, so a later save never finds a half pair and skips the photo upload
    // entirely.
    private fun getHightPhoto(imgData: Bitmap)
    {
        RegistrationActivity.BitmapHightProcessTask(object : RegistrationActivity.BitmapHelper
        {
            override fun savePhotoBytes(bytes: ByteArray)
            {
                val file = ParseFile("image.jpg", bytes)
                fields["photo"] = file
                showProgress(false)
            }

            override fun error()
            {
                showProgress(false)
                showMessage("Error saving profile picture")
                fields.remove("thumbnail")
            }
        }).execute(imgData)
    }

    // Overwrites the profile entries in `fields` from the current widgets on every save. Numeric
    // spinners are parsed from their string items, e.g. "175" becomes 175; height, weight and age
    // are added only when something is selected.
    private fun retrieveFields()
    {
        showProgress(true)

        fields["status"] = status!!.selectedItem
        if (height?.selectedItem != null)
            fields["height"] = Integer.parseInt(height!!.selectedItem.toString())
        if (weight?.selectedItem != null)
            fields["weight"] = Integer.parseInt(weight!!.selectedItem.toString())
        if (age?.selectedItem != null)
            fields["age"] = Integer.parseInt(age!!.selectedItem.toString())
        fields["aboutMe"] = aboutMe?.text.toString()
        fields["ethnicity"] = ethnicity!!.selectedItem
        fields["gender"] = gender!!.selectedItem
        fields["sexuality"] = sexuality!!.selectedItem
        fields["tribe"] = tribe!!.selectedItem
        fields["intro"] = intro!!.text.toString()

        // Drop zero numbers and empty strings before sending
        val it = fields.entries.iterator()
        while (it.hasNext())
        {
            val el = it.next()
            // Spinner items are Strings, so only empty strings are dropped. Parsed Ints come from
            // ranges starting at 18, 100 or 140 and are never zero. Null values and `ParseFile`
            // entries match neither branch and are kept.
            when (el.value)
            {
                is Int ->
                {
                    if (el.value == 0)
                    {
                        it.remove()
                    }
                }
                is String ->
                {
                    if ((el.value as String).length <= 0)
                        it.remove()
                }
            }
        }

        // The thumbnail is uploaded first only when both images are present, with a callback that
        // receives this activity. Otherwise the cloud update runs straight away.
        if (fields["thumbnail"] != null && fields["photo"] != null)
        {

            val thumbnail: ParseFile = fields["thumbnail"] as ParseFile

            thumbnail.saveInBackground(RetrieveFieldsCallback(this))

        } else
            updateUser()

    }

    // An empty field yields 0 and non-numeric text throws `NumberFormatException`; e.g. "" gives 0
    // and "42" gives 42.
    private fun getInt(view: TextView?):Int
    {
        val tex = view?.text.toString()
        return if (tex.length != 0) Integer.parseInt(tex) else 0
    }


    // Returns a stored String as it is and a stored Int as decimal text, e.g. age 25 gives "25".
    // Anything else, including a missing key or no current user, gives null.
    private fun getValue(key: String): String?
    {
        var result: String?
        if (BelrotiaApplication.currentUser?.get(key) is String)
            result = BelrotiaApplication.currentUser?.get(key) as String
        else if (BelrotiaApplication.currentUser?.get(key) is Int)
        {
            if ((BelrotiaApplication.currentUser?.get(key) as Int).toString().length > 0)
                result = (BelrotiaApplication.currentUser?.get(key) as Int).toString()
            else
                result = null
        } else
            result = null

        return result
    }

    // Maps stored values to spinner positions with `indexOf` on the choice lists. For example, age
    // "25" is at index 7 of 18..70 and height "175" is at index 35 of 140..220. When a value is
    // missing, the fallback `0` is an Int and never equals a String entry, so `indexOf` yields -1.
    // Status instead falls back to the localized non-applicable string.
    private fun setUserData()
    {
        if (status != null)
            status?.setSelection(statuses.indexOf(getValue("status") ?: getString(R.string.non_applicable)))
        if (ethnicity != null)
            ethnicity?.setSelection(ethnicities.indexOf(getValue("ethnicity") ?: 0))
        if (gender != null)
            gender?.setSelection(genders.indexOf(getValue("gender") ?: 0))
        if (sexuality != null)
            sexuality?.setSelection(sexualities.indexOf(getValue("sexuality") ?: 0))
        if (tribe != null)
            tribe?.setSelection(tribes.indexOf(getValue("tribe") ?: 0))
        if (age != null)
            age?.setSelection((18..70).toMutableList().map { it.toString() }.toList().indexOf(getValue("age") ?: 0))
        if (weight != null)
            weight?.setSelection((100..300).toMutableList().map { it.toString() }.toList().indexOf(getValue("weight") ?: 0))
        if (height != null)
            height?.setSelection((140..220).toMutableList().map { it.toString() }.toList().indexOf(getValue("height") ?: 0))


        if (aboutMe != null)
            // A missing value passes null to `setText`.
            aboutMe?.setText(getValue("aboutMe"))

        if (intro != null)
            intro?.setText(getValue("intro"))

        // The stored thumbnail is loaded by Picasso from its file URL, with a default placeholder
        // while it loads; any exception is swallowed.
        try
        {
            if (profilePic != null)
            {
                if (BelrotiaApplication.currentUser!!["thumbnail"] != null)
                {
                    val file: ParseFile = BelrotiaApplication.currentUser!!["thumbnail"] as ParseFile
                    Picasso
                            .with(this@EditProfileActivity)
                            .load(file.url)
                            .fit()
                            .placeholder(R.drawable.ic_profile_default)
                            .into(profilePic)
                }
            }
        } catch (xc: Exception)
        {
        }
    }

    // Liked and winked state have no meaning on this screen.
    override fun setLiked(liked: Boolean)
    {
    }


    override fun setWinked(winked: Boolean)
    {

    }

    override fun showProgress(show: Boolean)
    {
        super<ProfileView>.showProgress(show)
    }

    override fun showMessage(code: Int)
    {
        showMessage(getString(code))
    }

    // The Snackbar is anchored to the form's scroll view, the same view used as the only entry in
    // `elements`.
    override fun showMessage(message: String)
    {
        Snackbar.make(findViewById<NestedScrollView>(R.id.edit_profile_form), message, Snackbar.LENGTH_SHORT).show()
    }

    override fun setTitleText(title: String)
    {
        super<ProfileView>.setTitleText(title)
    }

    // Sends the whole `fields` map, including any uploaded photo files, to the `updateInfo` cloud
    // function. On success with a returned user, it replaces the cached `currentUser` and closes
    // the screen. An error ends the progress and shows its message, and a null user without an
    // error leaves the screen open.
    internal fun updateUser()
    {
        ParseCloud.callFunctionInBackground("updateInfo", fields, object : FunctionCallback<ParseUser>
        {
            override fun done(user: ParseUser?, e: ParseException?)
            {
                if (e == null)
                {
                    if (user != null)
                    {
                        BelrotiaApplication.currentUser = user
                        finish()
                    }
                }
                else
                {
                    showProgress(false)
                    showMessage(e.localizedMessage.toString())
                }
            }
        })
    }

    // Left empty; this screen closes itself in `updateUser` instead.
    override fun finishActivity()
    {
    }


    override fun setUserData(data: HashMap<String, Any?>)
    {
    }

}
