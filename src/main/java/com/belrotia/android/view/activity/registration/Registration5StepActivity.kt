/*
 * Runs the selfie step of registration. Tapping the picture opens a square crop screen, and the
 * cropped bitmap is shown and then handed to RegistrationActivity.BitmapLowProcessTask. The bytes
 * that task returns become a ParseFile, stored in fields under "photo" and uploaded. After the
 * upload, updateUser calls the "verify" cloud function with fields, and goToNext then either opens
 * step 6 or, when isResubmit is set, calls "doneSetup" and opens MainActivity. The progress loader
 * is shown before each background step, and showMessage hides it on every error path.
 */
package com.belrotia.android.view.activity.registration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.support.annotation.StringRes
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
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

@Suppress("DEPRECATION")
class Registration5StepActivity : AppCompatActivity(), AuthView {

    /**
     * Filled by BelrotiaApplication.app.inject(this) in onCreate, so it can't be read before that
     * call.
     */
    @Inject
    lateinit var presenter: AuthPresenter
    override var progressLoader: View? = null
    override var viewContext: Context? = this
    override var elements: List<View>? = null
    override var screenTitle: TextView? = null
    override var headerAction: ImageView? = null
    override var badge: TextView? = null
    override var headerButtonRight: RadioButton? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtons: RadioGroup? = null
    /**
     * Set in onCreate and read only by goToNext to choose between going on to step 6 and finishing
     * setup.
     */
    var isResubmit = false

    /**
     * Parameters for the "verify" cloud call. Only "photo" is written here, holding the uploaded
     * ParseFile, and each new crop overwrites it.
     */
    val fields = HashMap<String, Any>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_5)
        this.elements = listOf(findViewById<NestedScrollView>(R.id.registration_form))
        this.progressLoader = findViewById<ProgressBar>(R.id.load_progress)
        screenTitle = findViewById(R.id.screenTitle)
        setTitleText(R.string.action_sign_up)

        // Must come before presenter.setView below, because reading a lateinit property before it
        // is assigned throws UninitializedPropertyAccessException.
        BelrotiaApplication.app.inject(this)

        presenter.view = this

        findViewById<ImageView>(R.id.selfiePic)?.setOnClickListener {

            // Asks for a 1:1 crop sized to 640 by 640 with compression quality 90. The result
            // arrives in onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.allIntentUsing = false
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setOutputCompressQuality(90)
                    .setAllIntents(false)
                    .setRequestedSize(640, 640)
                    .setAspectRatio(1, 1)
                   .start(this@Registration5StepActivity)
        }

        val resubmit = intent.getBooleanExtra("isResubmit", false)
        if (resubmit){
            findViewById<TextView>(R.id.titlePrompt).setText(R.string.selfie_prompt_resubmit)
            isResubmit = true
        }
        // Either the "isResubmit" extra or a user who already has a "photo" switches on the
        // resubmit prompt and flow, so each check sets the flag on its own.
        if (BelrotiaApplication.getCurrentUser()?.get("photo") != null) {
            findViewById<TextView>(R.id.titlePrompt).setText(R.string.selfie_prompt_resubmit)
            isResubmit = true
        }
    }

    override fun setTitleText(title: String) {
        super<AuthView>.setTitleText(title)
    }

    override fun showProgress(show: Boolean) {
        super<AuthView>.showProgress(show)
    }

    /**
     * Only crop results are handled, and a cancelled crop falls through both branches and does
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {

                val result = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    var imageBitmap: Bitmap? = null
                    try {
                        // If loading fails, imageBitmap stays null, the let below skips the
                        // upload and the user is told.
                        imageBitmap = MediaStore.Images.Media.getBitmap(contentResolver, result.uri)
                    } catch (e: Exception) {
                        showMessage("Error saving profile picture")
                    }

                    imageBitmap?.let{
                        getLowPhoto(imageBitmap)
                    }
                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(this, "Cropping failed: " + result.error, Toast.LENGTH_LONG).show()
                    Log.d("LogError", result.error.toString())
                }
            }
        }
    }

    /**
     * Shows the bitmap at once, then runs the task on it. The task reports back either through
     * error, which hides the progress and shows a message, or through savePhotoBytes with the
     * processed bytes.
     */
    private fun getLowPhoto(imgData: Bitmap) {
        findViewById<ImageView>(R.id.selfiePic)?.setImageBitmap(imgData)
        showProgress(true)
        RegistrationActivity.BitmapLowProcessTask(object : RegistrationActivity.BitmapHelper {
            override fun error() {
                showProgress(false)
                showMessage("Error saving profile picture")
            }

            override fun savePhotoBytes(bytes: ByteArray) {
                val photo = ParseFile("image.jpg", bytes)

                // Stored before uploading; the next line reads back this same ParseFile to save
                // it.
                fields["photo"] = photo

                (fields["photo"] as ParseFile).saveInBackground(object : SaveCallback {
                    // On success it goes straight to updateUser, so "verify" is called only after
                    // the file has been uploaded. On failure the chain stops with the error shown.
                    override fun done(e: ParseException?) {
                        if (e != null) {
                            showProgress(false)
                            showMessage(e.localizedMessage)
                        }else{
                            updateUser()
                        }
                    }
                })
            }
        }).execute(imgData)
    }

    /**
     * The user save is started without waiting for it, and "verify" runs alongside it. A null
     * current user only skips that save.
     */
    internal fun updateUser() {
        showProgress(true)
        val user = BelrotiaApplication.getCurrentUser()
        user?.saveInBackground()
        ParseCloud.callFunctionInBackground("verify", fields,
                FunctionCallback<Boolean> { response, e ->
                    if (e == null) {
                        // A false result only adds the "under review" toast; the flow still moves
                        // on to goToNext. A null response is not treated as false.
                        if (response == false)
                            Toast.makeText(this@Registration5StepActivity, "You are under review", Toast.LENGTH_LONG).show()
                        goToNext()
                    } else {
                        showProgress(false)
                        showMessage(e.localizedMessage.toString())
                    }
                })
    }

    /**
     * Turns the resource into a string, then calls the String overload, which defers to AuthView's
     * own setTitleText.
     */
    private fun setTitleText(@StringRes code: Int) {
        setTitleText(getString(code))
    }

    /**
     * This activity does nothing for these AuthView navigation callbacks.
     */
    override fun finishActivity() {

    }

    override fun goToActivate() {

    }

    /**
     * A first-time user goes to step 6, and finish() keeps Back from returning here.
     */
    override fun goToNext() {
        if (!isResubmit) {
            startActivity(Intent(applicationContext, Registration6StepActivity::class.java))
            finish()
        } else {
            val parameters = HashMap<String, String>()
            parameters.put("", "")
            ParseCloud.callFunctionInBackground("doneSetup", parameters,
                    object : com.parse.FunctionCallback<Any> {
                        // Success and error run the same steps: clear "inSetup" on the local user,
                        // save and fetch it, then open MainActivity and finish this screen.
                        override fun done(o: Any?, e: ParseException?) {
                            if (e == null) {
                                val user = BelrotiaApplication.getCurrentUser()
                                user!!.put("inSetup", false)
                                user.saveInBackground()
                                BelrotiaApplication.getCurrentUser()?.fetchInBackground<ParseUser>()
                                val intent = Intent(this@Registration5StepActivity.applicationContext, MainActivity::class.java)
                                startActivity(intent)
                                finish()
                            } else {
                                val user = BelrotiaApplication.getCurrentUser()
                                user!!.put("inSetup", false)
                                user.saveInBackground()
                                BelrotiaApplication.getCurrentUser()?.fetchInBackground<ParseUser>()
                                val intent = Intent(this@Registration5StepActivity.applicationContext, MainActivity::class.java)
                                startActivity(intent)
                                finish()
                            }
                        }
                    })
        }
    }

    override fun goToMain() {

    }

    override fun goToBan() {

    }

    /**
     * Resolves the resource and hands the text to the String overload below.
     */
    override fun showMessage(@StringRes code: Int) {
        showMessage(getString(code))
    }

    override fun showMessage(message: String) {
        // Hiding the progress here means every error path that ends in showMessage also stops the
        // spinner. Any exception raised while building or showing the dialog is caught and
        // dropped.
        showProgress(false)
        try {
            AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, { dialogInterface, i -> dialogInterface.dismiss() })
                    .show()
        } catch (e: Exception) {

        }
    }
}
