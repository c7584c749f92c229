/*
 * Drives the sign-up screen: it builds the form, collects a cropped profile photo, validates input
 * and hands the collected values to the injected AuthPresenter. The shared fields map is the hub.
 * Photo processing writes a small "thumbnail" and a larger "photo" file into it, retrieveFields
 * adds the form values, and the sign-up button uploads the thumbnail before calling
 * presenter.attemptRegistration with the whole map. A photo must be picked before sign-up can start, because
 * requiredFieldsSet rejects the form while "thumbnail" or "photo" is absent. Separately, each resume asks for
 * fine location permission and, once it is granted, passes the last known coordinates to the
 * presenter.
 */
package com.belrotia.android.view.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.SaveCallback
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.AuthPresenter
import com.belrotia.android.util.CompressBitmapSize
import com.belrotia.android.view.AuthView
import com.belrotia.android.view.NoDefaultSpinner
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import java.io.ByteArrayOutputStream

import javax.inject.Inject

/**
 * Registration activity
 */
class RegistrationActivity : AppCompatActivity(), AuthView {
    override fun showProgress(show: Boolean) {
        super.showProgress(show)
    }

    override fun goToNext() {
    }

    override fun setTitleText(title: String) {
        super.setTitleText(title)
    }

    override fun goToBan() {
        TODO("not implemented")
    }

    override fun goToActivate() {
        TODO("not implemented")
    }



    /**
     * AuthView view references. The ones assigned in onCreate start null and are filled from the
     * layout there, while viewContext points at this activity from construction.
     */
    override var elements: List<View>? = null
    override var progressLoader: View? = null
    override var screenTitle: TextView? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null
    override var headerButtons: RadioGroup? = null
    override var headerAction: ImageView? = null
    override var viewContext: Context? = this
    override var badge: TextView? = null
    private var locationAsked = false

    /**
     * Filled by BelrotiaApplication.app.inject in onCreate; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: AuthPresenter
    /**
     * Values sent to sign-up, keyed by field name. The map outlives a single button tap, so
     * entries from an earlier attempt stay until they are overwritten or removed.
     */
    internal val fields = HashMap<String, Any>()
    /**
     * Created in onCreate and used by getLocation; onResume always runs after onCreate, so it is
     * set before its first use.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Called on creation of activity
     * @param savedInstanceState bundle
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        this.elements = listOf(findViewById<NestedScrollView>(R.id.registration_form))
        this.progressLoader = findViewById<ProgressBar>(R.id.load_progress)
        this.screenTitle = findViewById(R.id.screenTitle)
        this.setTitleText(R.string.action_sign_up)
        // Injection must come before setView and before any listener can reach the presenter.
        BelrotiaApplication.app.inject(this)
        presenter.view = this
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        findViewById<CardView>(R.id.profilePicHolder).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getPhoto()
            }
        })
        findViewById<Button>(R.id.buttonSignUp).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Validation runs first. Only a complete form shows the progress indicator and
                // starts the upload; otherwise the form scrolls back to its top.
                if (requiredFieldsSet()) {
                    showProgress(true)
                    retrieveFields()
                }
                else {
                    findViewById<NestedScrollView>(R.id.registration_form).scrollTo(0,0)
                }
            }
        })

        findViewById<NoDefaultSpinner>(R.id.ethnicity).setAdapter(ArrayAdapter.createFromResource(this, R.array.choices_ethnicity, android.R.layout.simple_list_item_1))
        findViewById<NoDefaultSpinner>(R.id.gender).setAdapter(ArrayAdapter.createFromResource(this, R.array.choices_gender, android.R.layout.simple_list_item_1))
        // Number spinners are generated from ranges. Height offers 81 entries from "140" to "220",
        // weight 201 from "100" to "300", and age 53 from "18" to "70"; retrieveFields parses the
        // chosen string back to Int.
        findViewById<NoDefaultSpinner>(R.id.height).setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, (140..220).map { it.toString() }))
        findViewById<NoDefaultSpinner>(R.id.weight).setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, (100..300).map { it.toString() }))
        findViewById<NoDefaultSpinner>(R.id.age).setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, (18..70).map { it.toString() }))
        findViewById<NoDefaultSpinner>(R.id.sexuality).setAdapter(ArrayAdapter.createFromResource(this, R.array.choices_sexuality, android.R.layout.simple_list_item_1))
        findViewById<NoDefaultSpinner>(R.id.status).setAdapter(ArrayAdapter.createFromResource(this, R.array.choices_status, android.R.layout.simple_list_item_1))
        findViewById<NoDefaultSpinner>(R.id.tribe).setAdapter(ArrayAdapter.createFromResource(this, R.array.choices_tribe, android.R.layout.simple_list_item_1))
    }

    /**
     * Picks and crops a square profile photo
     */
    private fun getPhoto() {
        // Launches the cropper with a fixed 1:1 aspect, a requested size of 640 by 640 and JPEG
        // quality 90. Its result comes back to onActivityResult under
        // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.ON)
            .setCropShape(CropImageView.CropShape.RECTANGLE)
            .setOutputCompressQuality(90)
            .setRequestedSize(640, 640)
            .setAspectRatio(1, 1)
            .start(this)
    }
    /**
     * Called on activity resume
     */
    override fun onResume() {
        super.onResume()
        // Runs on every resume until location has been asked for once, and then only while it is
        // granted; after a denial only the rationale's OK asks again.
        if (!locationAsked || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            getLocation()
    }

    /**
     * Checks if required fields are set correctly
     */
    private fun requiredFieldsSet(): Boolean {
        // Every text field in requiredFields is checked without stopping early, so each empty one
        // gets its own inline error in the same pass.
        val usernameField = findViewById<AutoCompleteTextView>(R.id.username)
        val passwordField =  findViewById<EditText>(R.id.password)
        val requiredFields = arrayOf<EditText>(
                usernameField,
                passwordField,
                findViewById<AutoCompleteTextView>(R.id.username),
                findViewById<AutoCompleteTextView>(R.id.email)
        )

        var complete = true
        for (field in requiredFields) {
            if (field.text.isEmpty()) {
                field.error = getString(R.string.error_field_required)
                complete = false
            }
        }
        // The photo check reads the map rather than the view: "thumbnail" and "photo" only appear
        // after both images of the latest pick have been encoded.
        if (fields["thumbnail"] == null || fields["photo"] == null) {
            this.showMessage(R.string.error_photo_required)
            complete = false
        }
        // Password match and age are only tested once everything before them has passed, so at
        // most one dialog is shown per tap. For example, an empty email plus mismatched passwords
        // yields only the inline email error.
        if (complete) {
            if(passwordField.text.toString() != findViewById<EditText>(R.id.passwordConfirm).text.toString()) {
                this.showMessage(R.string.error_field_confirm)
                complete = false
            }
        }
        if (complete) {
            val age = findViewById<NoDefaultSpinner>(R.id.age)
            // A NoDefaultSpinner with nothing picked reports AdapterView.INVALID_POSITION. This
            // check is what lets retrieveFields parse age without a null check.
            if (age.selectedItemPosition == AdapterView.INVALID_POSITION) {
                this.showMessage(R.string.error_field_age)
                complete = false
            }
        }
        return complete
    }

    /**
     * Explains why the location permission is needed
     */
    private fun explainPermissions() {
        // Location rationale. OK asks again with explain set to false, so this dialog is not shown
        // again in a loop; the negative button closes the activity.
        AlertDialog.Builder(this)
                .setTitle(R.string.permission_location)
                .setMessage(R.string.permission_location_explaination)
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { di, i ->
                    requestLocationPermission(false)
                })
                .setNegativeButton(R.string.action_exit_belrotia, DialogInterface.OnClickListener { di, i ->
                    finish()
                })
                .show()

    }

    private fun explainReadPermissions() {
        // Storage rationale. Unlike the location one, its negative button only dismisses the
        // dialog and leaves the activity open.
        AlertDialog.Builder(this)
                .setTitle(R.string.permission_read_storage)
                .setMessage(R.string.permission_read_syorage_explaination)
                .setPositiveButton(R.string.ok) { di, _ ->
                    requestReadStoragePermission(false)
                }.setNegativeButton(R.string.action_exit_belrotia) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }.show()
    }

    /**
     * Get location of user
     */
    private fun getLocation() {
        // Without fine location permission the method requests it, and the location only arrives
        // after onRequestPermissionsResult calls back into this method.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission()
        } else {
            fusedLocationClient.lastLocation
                .addOnCompleteListener(object : OnCompleteListener<Location> {
                    override fun onComplete(task: Task<Location>) {
                        // lastLocation can complete successfully with a null result when no last
                        // known location is available; in that case the presenter is not called.
                        if (task.isSuccessful && task.result != null) {
                            presenter.setLocation(task.result.latitude, task.result.longitude)
                        }
                    }

                })
        }
    }

    /**
     * Requests location permission
     */
    private fun requestLocationPermission(explain: Boolean = true) {
        // shouldShowRequestPermissionRationale is true after an earlier denial without "don't ask
        // again". In that case the dialog explains first; otherwise the system prompt is shown
        // straight away.
        if (explain &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            explainPermissions()
        } else {
            locationAsked = true
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_FINE_LOCATION)
        }
    }

    private fun requestReadStoragePermission(explain: Boolean = true) {
        if (explain &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            explainReadPermissions()
        } else {
            // Read and write storage are requested together under the single
            // PERMISSION_READ_STORAGE code.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_READ_STORAGE)
        }
    }

    override fun finishActivity() {
    }

    /**
     * Resolves a string resource and delegates to the String overload from AuthView.
     */
    private fun setTitleText(code: Int) {
        this.setTitleText(this.getString(code))
    }

    /**
     * Callback on permission request
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty grantResults, or a denial of the first permission while the system would still
        // ask, shows the location rationale whichever request code came back. Only a granted
        // location request re-enters getLocation, which now passes the permission check and
        // fetches the last location.
        if (grantResults.isEmpty()) {
            this.explainPermissions()
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) this.explainPermissions()
        } else {
            if (requestCode == PERMISSION_FINE_LOCATION) {
                getLocation()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the cropper's result is handled. A cancelled crop matches neither result branch and
        // changes nothing.
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if(resultCode == Activity.RESULT_OK) {
                var bitmap: Bitmap? = null
                // A failure to load the bitmap from the cropped uri is caught here and leaves
                // bitmap null, so no processing starts and no message appears.
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, result.uri)
                }
                catch (e: Exception) {

                }
                if (bitmap != null) {
                    this.getLowPhoto(bitmap)
                }
            }
            else if(resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                Toast.makeText(this,"Cropping failed: " + result.error, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Encodes the picked bitmap into a 320 by 320 JPEG off the main thread. On success the bytes
     * become the "thumbnail" ParseFile, the large encode starts and the preview shows the cropped
     * bitmap itself. On failure progress is hidden and an error dialog appears.
     */
    private fun getLowPhoto(imgData: Bitmap) {
        BitmapLowProcessTask(object : BitmapHelper {
            override fun error() {
                this@RegistrationActivity.showProgress(false)
                this@RegistrationActivity.showMessage("Error saving profile picture")
            }

            override fun savePhotoBytes(bytes: ByteArray) {
                val file = ParseFile("image.jpg", bytes)
                fields.put("thumbnail", file)
                fields.remove("photo")
                // The large encode for a pick starts only after its thumbnail has been stored.
                getHightPhoto(imgData)
                this@RegistrationActivity.findViewById<ConstraintLayout>(R.id.email_registration_form).findViewById<ImageView>(R.id.profilePic)
                        ?.setImageBitmap(imgData)
            }
        }).execute(imgData)
    }

    /**
     * Produces the 640 by 640 "photo" file. A failure also removes "thumbnail", so
     * requiredFieldsSet blocks sign-up until a new photo is picked.
     */
    private fun getHightPhoto(imgData: Bitmap) {
        BitmapHightProcessTask(object : BitmapHelper {
            override fun error() {
                this@RegistrationActivity.showProgress(false)
                this@RegistrationActivity.showMessage("Error saving profile picture")
                fields.remove("thumbnail")
            }

            override fun savePhotoBytes(bytes: ByteArray) {
                val file = ParseFile("image.jpg", bytes)
                fields.put("photo", file)
                // Hiding progress here ends the photo step; only now does the pick satisfy
                // validation.
                this@RegistrationActivity.showProgress(false)
            }
        }).execute(imgData)
    }

    /**
     * Empty text gives 0. Any other text goes to Integer.parseInt, which throws
     * NumberFormatException for non-numeric input such as "12a".
     */
    private fun getInt(view: TextView?): Int {
        val str = view?.text.toString()
        return when(str.length) {
            0 -> 0
            else -> Integer.parseInt(str)
        }
    }

    override fun showMessage(code: Int) {
        this.showMessage(this.getString(code))
    }

    /**
     * Hides progress before showing the dialog, so every message also ends the progress indicator.
     * Exceptions from building or showing the dialog are caught and ignored, so a failure just
     * means no dialog appears.
     */
    override fun showMessage(message: String) {
        this.showProgress(false)
        try {
            AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok) { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                }
                .show()
        }
        catch (e: Exception) {

        }
    }

    /**
     * Copies the form into fields, drops blank values, uploads the thumbnail and only then calls
     * presenter.attemptRegistration. It relies on requiredFieldsSet having passed, because age is parsed
     * without a null check.
     */
    private fun retrieveFields() {
        fields["username"] = findViewById<AutoCompleteTextView>(R.id.username).text.toString()
        fields["email"] = findViewById<AutoCompleteTextView>(R.id.email).text.toString()
        fields["password"] = findViewById<EditText>(R.id.password).text.toString()
        fields["status"] = findViewById<NoDefaultSpinner>(R.id.status).selectedItem
        // Height and weight are optional. An unselected spinner returns null, and then the key
        // keeps whatever value it already had.
        if (findViewById<NoDefaultSpinner>(R.id.height).selectedItem != null)
            fields["height"] = Integer.parseInt(findViewById<NoDefaultSpinner>(R.id.height).selectedItem.toString())
        if (findViewById<NoDefaultSpinner>(R.id.weight).selectedItem != null)
            fields["weight"] = Integer.parseInt(findViewById<NoDefaultSpinner>(R.id.weight).selectedItem.toString())
        fields["age"] = Integer.parseInt(findViewById<NoDefaultSpinner>(R.id.age).selectedItem.toString())
        fields["aboutMe"] = findViewById<EditText>(R.id.aboutMe).text.toString()
        fields["ethnicity"] = findViewById<NoDefaultSpinner>(R.id.ethnicity).selectedItem
        fields["gender"] = findViewById<NoDefaultSpinner>(R.id.gender).selectedItem
        fields["sexuality"] = findViewById<NoDefaultSpinner>(R.id.sexuality).selectedItem
        fields["tribe"] = findViewById<NoDefaultSpinner>(R.id.tribe).selectedItem
        fields["intro"] = findViewById<EditText>(R.id.intro).text.toString()

        // Filters through the iterator so entries can be removed during the walk. An Int of 0 or
        // an empty String is dropped; for example, an untouched aboutMe of "" never reaches
        // signUp.
        val iterator = fields.entries.iterator()
        if (iterator != null) {
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.value is Int) {
                    if (entry.value as Int == 0) {
                        iterator.remove()
                    }
                }
                else if (entry.value is Int) {
                    if (entry.value as Int == -1) {
                        iterator.remove()
                    }
                }
                else if (entry.value is String) {
                    if((entry.value as String).isEmpty()) {
                        iterator.remove()
                    }
                }
                else if (entry.value is Any) {
                    if (entry.value == null) {
                        iterator.remove()
                    }
                }
            }
        }
        if (fields["thumbnail"] !is ParseFile) {
            fields["thumbnail"] = ParseFile("image.jpg", fields["thumbnail"] as ByteArray)
        }
        val file = fields["thumbnail"] as ParseFile
        // The thumbnail file must finish uploading before sign-up. An upload error is shown
        // through showMessage, which also hides the progress started by the sign-up button.
        file.saveInBackground(object : SaveCallback {
            override fun done(e: ParseException?) {
                if (e == null) {
                    presenter.attemptRegistration(fields)
                } else {
                    showMessage(e.message.toString())
                }
            }
        })
    }

    private fun getHeightList(): MutableList<String> {
        val list = ArrayList<String>()
        (140..220).map { it.toString() }
        return list
    }

    override fun goToMain() {
        // Starts MainActivity with the "isFirst" extra set to true. The finish call removes this
        // screen, so back does not return to the form.
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.putExtra("isFirst", true)
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // Starts LandingActivity before super finishes this one, so back from this screen leads to
        // the landing screen.
        startActivity(Intent(applicationContext, LandingActivity::class.java))
        super.onBackPressed()
    }

    /**
     * Callback contract for the encoding tasks. onPostExecute calls exactly one of the two
     * methods: savePhotoBytes with the encoded bytes, or error when there are none.
     */
    interface BitmapHelper {
        fun savePhotoBytes(bytes: ByteArray)
        fun error()
    }

    class BitmapLowProcessTask(private val bitmapHelper: BitmapHelper) : AsyncTask<Bitmap, Unit, ByteArray>() {
        /**
         * Runs on a worker thread and uses only params[0]. Any exception, for example from
         * resizing, returns null, which onPostExecute turns into error.
         */
        override fun doInBackground(vararg params: Bitmap): ByteArray? {
            var output: ByteArrayOutputStream? = null
            try {
                output = ByteArrayOutputStream()
                // Resized to 320 by 320 through CompressBitmapSize and written as JPEG at quality
                // 70, which gives the small thumbnail bytes.
                val image = CompressBitmapSize.getResizedBitmap(params[0], 320, 320)
                image.compress(Bitmap.CompressFormat.JPEG, 70, output)
                return output.toByteArray()
            } catch(e: Exception) {
                return null
            } finally {
                try {
                    output?.close()
                }
                catch (e: Exception) {}
            }
        }

        override fun onPostExecute(result: ByteArray?) {
            super.onPostExecute(result)
            if (result != null) {
                bitmapHelper.savePhotoBytes(result)
            }
            else {
                bitmapHelper.error()
            }
        }
    }

    class BitmapHightProcessTask(private val bitmapHelper: BitmapHelper) : AsyncTask<Bitmap, Unit, ByteArray>() {
        override fun doInBackground(vararg params: Bitmap): ByteArray? {
            var output: ByteArrayOutputStream? = null
            try {
                output = ByteArrayOutputStream()
                // Same pipeline as the thumbnail task but at 640 by 640, the size requested from
                // the cropper.
                val image = CompressBitmapSize.getResizedBitmap(params[0], 640, 640)
                image.compress(Bitmap.CompressFormat.JPEG, 70, output)
                return output.toByteArray()
            } catch(e: Exception) {
                return null
            } finally {
                try {
                    output?.close()
                }
                catch (e: Exception) {}
            }
        }

        override fun onPostExecute(result: ByteArray?) {
            super.onPostExecute(result)
            if (result != null) {
                bitmapHelper.savePhotoBytes(result)
            }
            else {
                bitmapHelper.error()
            }
        }
    }

    /**
     * Same encode path at 960 by 640 and JPEG quality 70, for a non-square output.
     */
    class BitmapPhotoShareProcessTask(private val bitmapHelper: BitmapHelper) : AsyncTask<Bitmap, Unit, ByteArray>() {
        override fun doInBackground(vararg params: Bitmap): ByteArray? {
            var output: ByteArrayOutputStream? = null
            try {
                output = ByteArrayOutputStream()
                val image = CompressBitmapSize.getResizedBitmap(params[0], 960, 640)
                image.compress(Bitmap.CompressFormat.JPEG, 70, output)
                return output.toByteArray()
            } catch(e: Exception) {
                return null
            } finally {
                try {
                    output?.close()
                }
                catch (e: Exception) {}
            }
        }

        override fun onPostExecute(result: ByteArray?) {
            super.onPostExecute(result)
            if (result != null) {
                bitmapHelper.savePhotoBytes(result)
            }
            else {
                bitmapHelper.error()
            }
        }
    }

    /**
     * Takes encoded bytes instead of a bitmap. It decodes them with
     * CompressBitmapSize.getBitmapFromArray, copies the result through Bitmap.createBitmap with a
     * new Matrix and filtering on, then re-encodes it as WEBP at quality 100.
     */
    class BitmapRotateProcessTask(private val bitmapHelper: BitmapHelper) : AsyncTask<ByteArray, Unit, ByteArray>() {
        override fun doInBackground(vararg params: ByteArray): ByteArray? {
            var output: ByteArrayOutputStream? = null
            try {
                val tmpBitmap = CompressBitmapSize.getBitmapFromArray(params[0])
                val matrix = Matrix()
                val image = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.width, tmpBitmap.height, matrix, true)
                output = ByteArrayOutputStream()
                image.compress(Bitmap.CompressFormat.WEBP, 100, output)
                return output.toByteArray()
            } catch(e: Exception) {
                return null
            } finally {
                try {
                    output?.close()
                }
                catch (e: Exception) {}
            }
        }

        override fun onPostExecute(result: ByteArray?) {
            super.onPostExecute(result)
            if (result != null) {
                bitmapHelper.savePhotoBytes(result)
            }
            else {
                bitmapHelper.error()
            }
        }
    }

    /**
     * Request codes and an extra key. PERMISSION_FINE_LOCATION and PERMISSION_READ_STORAGE are the
     * codes passed to requestPermissions and compared in onRequestPermissionsResult, so they must
     * stay distinct.
     */
    companion object {
        val PERMISSION_FINE_LOCATION = 0
        val RESULT_SELECT_IMAGE = 1
        val RESULT_SELECT_LOCATION = 2
        val PERMISSION_READ_STORAGE = 3
        val PERMISSION_VIDEO = 4
        val RESULT_SELECT_VIDEO = 5
        /**
         * Built from the simple class name, giving "RegistrationActivity.EXTRA_PROFILE_PIC".
         */
        val EXTRA_PROFILE_PIC: String = RegistrationActivity::class.java.simpleName + ".EXTRA_PROFILE_PIC"
    }
}
