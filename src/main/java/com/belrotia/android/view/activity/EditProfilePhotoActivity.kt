/*
 * Lets the signed-in user add cropped photos to their profile photo list and remove photos from
 * it, sending the whole list to a cloud function after each change. The list is read from the
 * cached current user in onCreate. The grid adapter is built on that same list instance, so
 * in-place edits followed by notifyDataSetChanged redraw the grid. To add a photo, a tap opens the
 * cropper. onActivityResult decodes the bitmap, a background task turns it into bytes, the file is
 * uploaded and appended, and then updateUser runs. Each change shows the progress panel first, and
 * updateUser hides it when the cloud call returns.
 */
package com.belrotia.android.view.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.parse.FunctionCallback
import com.parse.GetCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.util.PhotoClickListener
import com.belrotia.android.view.activity.registration.Registration5StepActivity
import com.belrotia.android.view.adapter.PhotoAdapter
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import kotlinx.android.synthetic.main.activity_edit_profile_photo.*

import java.util.ArrayList

class EditProfilePhotoActivity : AppCompatActivity() {

    /**
     * Null until onCreate finds the panel; showProgress does nothing while it is null.
     */
    var progressLoader : View? = null
    /**
     * Starts empty and is replaced by the user's "photos" list when that field is set. Add and
     * remove both mutate this one instance.
     */
    var photos : ArrayList<ParseFile>? = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile_photo)
        BelrotiaApplication.app.inject(this)
        setTitleText(R.string.edit_photo)
        loadAdmobBanner()

        progressLoader = findViewById(R.id.progressPanel)
        // The stored value is cast unchecked to ArrayList<ParseFile>, so the adapter and this
        // activity share the exact list held by the cached user.
        if (BelrotiaApplication.currentUser?.get("photos") != null) {
            photos = BelrotiaApplication.currentUser?.get("photos") as ArrayList<ParseFile>
        }
        // Tapping a grid cell removes that photo at once, with no confirmation step.
        val listener = object : PhotoClickListener {
            override fun onClick(position: Int) {
                removeAndShowPhoto(position)
            }
        }
        rvPhotos?.layoutManager = GridLayoutManager(this, 3)
        rvPhotos?.adapter = PhotoAdapter(photos!!, listener)

        // A 2:3 aspect ratio matches the requested 640x960 size, since 640/960 = 2/3. The result
        // returns through onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        imgAddPhoto?.setOnClickListener {
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.RECTANGLE)
                    .setOutputCompressQuality(90)
                    .setRequestedSize(640, 960)
                    .setAspectRatio(2, 3)
                    .start(this@EditProfilePhotoActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        // This check runs on every resume, so returning from the cropper also triggers a refetch.
        checkSelfie()
    }

    /**
     * Refetches the user in the background and then replaces the cached user with
     * ParseUser.getCurrentUser(), whether or not the fetch reported an error. inSetup counts as
     * true only when the field is present and true. Any exception is swallowed.
     */
    private fun checkSelfie() {
        Log.e("onPushReceive", "resubmit your verification checkSelfie")
        try {
            ParseUser.getCurrentUser().fetchInBackground(GetCallback<ParseObject> { `object`, e ->
                BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
                try {
                    val inSetup = BelrotiaApplication.currentUser!!.get("inSetup") != null && BelrotiaApplication.currentUser!!.get("inSetup") as Boolean
                    if (inSetup) {
                        showResubmitDialog()
                    }
                } catch (ex: Exception) { }
            })
        } catch (ex: Exception) { }
    }

    /**
     * The dialog cannot be closed with back or an outside tap, and the only wired control is the
     * yes button. That button opens Registration5StepActivity with isResubmit set to true, and
     * finishAffinity closes this activity along with those below it in the task.
     */
    private fun showResubmitDialog() {
        val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = layoutInflater.inflate(R.layout.dialog_resubmit_selfie, null)

        val dialog = Dialog(this)
        dialog.setContentView(dialogView)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val yesButton = dialogView.findViewById<View>(R.id.yesButton) as TextView
        yesButton.setOnClickListener {
            val intent = Intent(this@EditProfilePhotoActivity, Registration5StepActivity::class.java)
            intent.putExtra("isResubmit", true)
            startActivity(intent)
            finishAffinity()
            dialog.dismiss()
        }
        dialog.show()
        // Attributes are copied from the shown window and only the width is changed, so all other
        // window settings are kept.
        val lp = WindowManager.LayoutParams()
        val window = dialog.window
        lp.copyFrom(window.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = lp
    }

    /**
     * Only crop results are handled here. If decoding fails, bitmap stays null and nothing further
     * happens; progress was never shown, so nothing needs hiding.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, dataIntent: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(dataIntent)
            if (resultCode == Activity.RESULT_OK) {
                var bitmap : Bitmap? = null
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(contentResolver, result.uri)
                } catch (e: Exception) { }
                bitmap?.let {
                    // The helper's error callback hides progress and shows a snackbar. On success,
                    // the bytes are wrapped as image.jpg and passed on for upload.
                    RegistrationActivity.BitmapPhotoShareProcessTask(object : RegistrationActivity.BitmapHelper {
                        override fun error() {
                            showProgress(false)
                            showMessage("Error saving profile picture")
                        }

                        override fun savePhotoBytes(bytes: ByteArray) {
                            val photo = ParseFile("image.jpg", bytes)
                            saveAndShowPhoto(photo)
                        }
                    }).execute(bitmap)
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // A crop error shows a toast and leaves the list unchanged.
                Toast.makeText(this, "Cropping failed: " + result.error, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Progress is turned on before the upload. On success, the photo is appended to the end of the
     * list and updateUser later hides progress. On failure, progress is hidden here instead.
     */
    private fun saveAndShowPhoto(photo: ParseFile) {
        showProgress(true)
        photo.saveInBackground(object : SaveCallback {
            override fun done(e: ParseException?) {
                if (e == null) {
                    photos!!.add(photo)
                    rvPhotos.adapter.notifyDataSetChanged()
                    updateUser()
                } else {
                    showProgress(false)
                    showMessage(e.localizedMessage)
                }
            }
        })
    }

    /**
     * The local list changes before the server confirms. If updateUser fails, the photo stays
     * removed from the grid and only a message is shown.
     */
    fun removeAndShowPhoto(position: Int) {
        showProgress(true)
        photos?.removeAt(position)
        rvPhotos.adapter.notifyDataSetChanged()
        updateUser()
    }


    /**
     * Sends the entire current list under "photos" to the "updateInfo" cloud function. A returned
     * user replaces the cached one, and progress is hidden on both the success and error paths.
     */
    private fun updateUser() {
        ParseCloud.callFunctionInBackground<ParseUser>("updateInfo", mapOf(Pair("photos", photos)), object : FunctionCallback<ParseUser> {
            override fun done(`object`: ParseUser?, e: ParseException?) {
                if (e != null) {
                    showMessage(e.localizedMessage.toString())
                } else {
                    if (`object` != null) {
                        BelrotiaApplication.currentUser = `object`
                    }
                }
                showProgress(false)
            }
        })
    }

    fun showMessage(message: String) {
        // The snackbar is anchored to the title view, so that view must already be laid out.
        Snackbar.make(tvEditPhotoTitle, message, Snackbar.LENGTH_SHORT).show()
    }

    /**
     * loadAd() is checked before the request and again when the ad arrives, so the banner is shown
     * only if ads are still allowed at load time. A failed load hides it.
     */
    private fun loadAdmobBanner() {
        val adRequest = AdRequest.Builder().build()
        if (BelrotiaApplication.instance.loadAd()) {
            adView.loadAd(adRequest)
        }
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                if (BelrotiaApplication.instance.loadAd()) {
                    adView.visibility = View.VISIBLE
                } else {
                    adView.visibility = View.GONE
                }
            }
            override fun onAdFailedToLoad(errorCode: Int) { adView.visibility = View.GONE }
            override fun onAdOpened() { }
            override fun onAdLeftApplication() { }
            override fun onAdClosed() { }
        }
    }

    private fun setTitleText(titleId: Int) {
        screenTvTitle.text = getString(titleId)
    }


    /**
     * Callable from network callbacks, so the view work is posted through runOnUiThread.
     */
    fun showProgress(show: Boolean) {
        Log.d("EditLog", "showProgress $show")
        if (progressLoader == null) {
            return
        }
        runOnUiThread {
            // This 1000 ms value is used only if resources is null; otherwise the platform's short
            // animation time replaces it.
            var shortAnimTime = 1000L
            resources?.let {
                shortAnimTime = it.getInteger(android.R.integer.config_shortAnimTime).toLong()
            }

            // Cross-fade: with show set to true, the grid fades to alpha 0 while the panel fades
            // to 1, and the reverse when show is false. Visibility is set before the animation and
            // again when it ends.
            rvPhotos.visibility = if (show) View.GONE else View.VISIBLE
            rvPhotos.animate()
                    .setDuration(shortAnimTime)
                    .alpha((if (show) 0 else 1).toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            rvPhotos.visibility = if (show) View.GONE else View.VISIBLE
                        }
                    })

            progressLoader!!.visibility = if (show) View.VISIBLE else View.GONE
            progressLoader!!.animate()
                    .setDuration(shortAnimTime)
                    .alpha((if (show) 1 else 0).toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            progressLoader!!.visibility = if (show) View.VISIBLE else View.GONE
                        }
                    })
        }
    }
}
