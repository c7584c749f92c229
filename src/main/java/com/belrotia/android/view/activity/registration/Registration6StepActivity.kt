/*
 * Final registration step: the user picks and crops a square profile photo, which is uploaded and
 * attached to their account before the app continues to the main screen. Tapping the picture opens
 * the cropper, and its result comes back through onActivityResult. The bitmap then passes through
 * a chain of callbacks: a low-size encode fills "thumbnail" in the shared fields map, a high-size
 * encode fills "photo", and both files are saved one after the other. Only then does updateUser
 * send the map to the "updateInfo" cloud function, and goToNext marks setup as done. Every failure
 * along the chain hides the progress loader and shows a message.
 */
package com.belrotia.android.view.activity.registration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseUser
import com.parse.SaveCallback
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.AuthPresenter
import com.belrotia.android.view.AuthView
import com.belrotia.android.view.activity.MainActivity
import com.belrotia.android.view.activity.RegistrationActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import javax.inject.Inject

/**
 * Acts as the AuthView for the injected presenter, so the presenter can drive this screen's title,
 * progress loader and dialogs.
 */
class Registration6StepActivity : AppCompatActivity(), AuthView {

    @Inject
    lateinit var presenter: AuthPresenter

    override var elements: List<View>? = null
    override var headerButtons: RadioGroup? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null
    override var headerAction: ImageView? = null
    override var screenTitle: TextView? = null
    override var progressLoader: View? = null
    override var badge: TextView? = null


    /**
     * Returns the activity itself, so AuthView's default methods have a Context for inflating and
     * showing UI.
     */
    override var viewContext: Context? = this


    /**
     * Holds the parameters for the "updateInfo" call: a "thumbnail" and a "photo" ParseFile, each
     * added only after its encoding step succeeds.
     */
    val fields = HashMap<String, Any>()

    override fun setTitleText(title: String) {
        super<AuthView>.setTitleText(title)
    }

    override fun showProgress(show: Boolean) {
        super<AuthView>.showProgress(show)
    }

    /**
     * Builds the AuthView fields before anything uses them. The form wrapper is the only entry in
     * elements, and showProgress toggles it against the loader.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_6)
        elements = listOf(findViewById<NestedScrollView>(R.id.registration_form))
        progressLoader = findViewById<ProgressBar>(R.id.load_progress)
        screenTitle = findViewById<TextView>(R.id.screenTitle)
        setTitleText(R.string.action_sign_up)
        // Injection must come before presenter.setView, because reading the lateinit presenter
        // before it is assigned throws.
        BelrotiaApplication.app.inject(this)
        presenter.view = this

        val selfie = findViewById<ImageView>(R.id.selfiePic)
        selfie?.setOnClickListener {
            // The cropper is set to give a 1:1 crop at 640 by 640 with JPEG quality 90, and its
            // result arrives in onActivityResult.
            CropImage.allIntentUsing = true
            CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.RECTANGLE)
                .setOutputCompressQuality(90)
                .setAllIntents(false)
                .setRequestedSize(640, 640)
                .setAspectRatio(1, 1)
                .start(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only this request code is handled, and any other result is ignored.
        when (requestCode) {
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {

                // Get result of image crop
                val result = CropImage.getActivityResult(data)

                // If reading the cropped image throws, profileImg stays null. The flow then stops
                // with a message and no upload.
                if (resultCode == Activity.RESULT_OK) {
                    var profileImg: Bitmap? = null
                    try {
                        profileImg = MediaStore.Images.Media.getBitmap(
                            contentResolver, result.uri
                        )
                    } catch (e: Exception) {
                        showMessage("Error saving profile picture")
                    }
                    if (profileImg != null) {
                        getLowPhoto(profileImg)
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(
                        this,
                        "Cropping failed: " + result.error,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Shows the cropped bitmap as a preview at once and turns on the progress loader. It then
     * encodes the low-size version, and only its success continues to getHightPhoto.
     */
    private fun getLowPhoto(imgData: Bitmap) {
        val selfie = findViewById<ImageView>(R.id.selfiePic)
        selfie?.setImageBitmap(imgData)
        showProgress(true)
        RegistrationActivity.BitmapLowProcessTask(object : RegistrationActivity.BitmapHelper {
            override fun savePhotoBytes(bytes: ByteArray) {
                val photo = ParseFile("image.jpg", bytes)
                fields["thumbnail"] = photo
                getHightPhoto(imgData)
            }

            override fun error() {
                showProgress(false)
                showMessage("Error saving profile picture")
            }
        }).execute(imgData)
    }

    /**
     * Encodes the full-size version and then saves the files in a fixed order: thumbnail first,
     * then photo, then updateUser. Each step starts only from the previous step's success
     * callback, so updateInfo always gets two files that are already saved.
     */
    private fun getHightPhoto(imgData: Bitmap) {
        RegistrationActivity.BitmapHightProcessTask(object : RegistrationActivity.BitmapHelper {
            override fun savePhotoBytes(bytes: ByteArray) {
                val photo = ParseFile("image.jpg", bytes)
                fields["photo"] = photo
                (fields["thumbnail"] as ParseFile).saveInBackground(object :
                    SaveCallback {
                    override fun done(e: ParseException?) {
                        if (e != null) {
                            showProgress(false)
                            showMessage(e.localizedMessage)
                        } else {
                            (fields["photo"] as ParseFile).saveInBackground(object :
                                SaveCallback {
                                override fun done(e: ParseException?) {
                                    if (e != null) {
                                        showProgress(false)
                                        showMessage(e.localizedMessage)
                                    } else {
                                        updateUser()
                                    }
                                }
                            })
                        }
                    }
                })
            }

            override fun error() {
                showProgress(false)
                showMessage("Error saving profile picture")
                // Removes the thumbnail when the full-size encode fails, so fields is never left
                // holding a thumbnail without a photo.
                fields.remove("thumbnail")
            }

        }).execute(imgData)
    }

    /**
     * Sends the whole fields map to the "updateInfo" cloud function. On success the returned user
     * becomes the app-wide current user, and the flow moves on. If there is no error but the user
     * is null, neither branch runs and the loader stays visible.
     */
    fun updateUser() {
        ParseCloud.callFunctionInBackground("updateInfo", fields, object : FunctionCallback<ParseUser> {
            override fun done(user: ParseUser?, e: ParseException?) {
                if (e == null && user != null) {
                    BelrotiaApplication.currentUser = user
                    goToNext()
                } else if (e != null) {
                    showProgress(false)
                    showMessage(e.localizedMessage.toString())
                }
            }
        })

    }


    /**
     * Resolves the string resource and passes it to the String overload, which uses AuthView's
     * default behaviour.
     */
    private fun setTitleText(code: Int) {
        setTitleText(getString(code))
    }

    /**
     * Calls "doneSetup", then clears "inSetup" on the local user and saves it. It opens
     * MainActivity with CLEAR_TOP and isFirst set to true, then finishes this step so it is taken
     * off the back stack.
     */
    override fun goToNext() {
        ParseCloud.callFunctionInBackground(
            "doneSetup",
            mapOf("" to ""),
            object : FunctionCallback<Any> {
                override fun done(`object`: Any?, e: ParseException?) {
                    if (e == null) {
                        BelrotiaApplication.currentUser!!.put("inSetup", false)
                        BelrotiaApplication.currentUser?.saveInBackground()
                        BelrotiaApplication.currentUser?.fetchInBackground<ParseUser>()
                        val intent = Intent(applicationContext, MainActivity::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("isFirst", true)
                        startActivity(intent)
                        finish()
                    } else {
                        showProgress(false)
                        showMessage(e.localizedMessage.toString())
                    }
                }
            })

    }

    /**
     * Looks up the resource text and reuses the String overload.
     */
    override fun showMessage(code: Int) {
        showMessage(getString(code))
    }

    /**
     * Hides the progress loader before showing the dialog, so every error path in the chain only
     * needs to call this. Any exception from building or showing the dialog is swallowed.
     */
    override fun showMessage(message: String) {
        showProgress(false)
        try {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(
                    R.string.ok
                ) { di, _ -> di.dismiss() }.show()
        } catch (e: Exception) {
        }
    }

    /**
     * These navigation callbacks from AuthView do nothing on this screen.
     */
    override fun goToBan() {
    }

    override fun goToActivate() {
    }

    override fun finishActivity() {

    }

    override fun goToMain() {

    }

}
