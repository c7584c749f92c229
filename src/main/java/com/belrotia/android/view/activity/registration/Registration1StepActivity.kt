/*
 * Collects a username, password and email for the first sign-up step and checks that none are
 * empty before handing them to the injected AuthPresenter. The presenter reports back through
 * AuthView callbacks such as showMessage and goToNext. Each resume gives the presenter a default
 * location, then replaces it with the device's last known fix if fine-location permission is
 * granted; otherwise it asks for that permission. A rationale dialog comes first when the system
 * says one is warranted. A denied result leads back to that dialog, whose negative button finishes
 * the activity.
 */
package com.belrotia.android.view.activity.registration

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.AuthPresenter
import com.belrotia.android.view.AuthView
import com.belrotia.android.view.activity.LandingActivity

import java.util.HashMap

import javax.inject.Inject

class Registration1StepActivity : AppCompatActivity(), AuthView {
	override var elements: List<View>? = null
	@Inject
	lateinit var presenter: AuthPresenter
	override var headerAction: ImageView? = null
	override var headerButtons: RadioGroup? = null
	override var headerButtonLeft: RadioButton? = null
	override var headerButtonRight: RadioButton? = null
	override var progressLoader: View? = null
	override var screenTitle: TextView? = null
	override var viewContext: Context? = this
	/**
	 * Reused for every submission: retrieveFields overwrites the same three keys each time, so no
	 * stale values from an earlier attempt remain.
	 */
	private val fields: HashMap<String,Any> = HashMap()
	private lateinit var fusedLocationClient: FusedLocationProviderClient
	override var badge: TextView? = null
	var isFBlogin = false
	private var locationAsked = false
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_registration_1)
		elements = listOf(findViewById<NestedScrollView>(R.id.registration_form))
		progressLoader = findViewById<ProgressBar>(R.id.load_progress)
		screenTitle = findViewById<TextView>(R.id.screenTitle)
		setTitleText(R.string.action_sign_up)
		// Injection must come before presenter.setView, because reading the lateinit presenter
		// before inject assigns it throws UninitializedPropertyAccessException.
		BelrotiaApplication.app.inject(this)
		this.presenter.view = this
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
		// If validation passes, the progress indicator is shown before the presenter is called. If
		// it fails, the form scrolls back to the top so the field error markers can be seen.
		findViewById<Button>(R.id.buttonSignUp).setOnClickListener {
			if (requiredFieldsSet()) {
				showProgress(true)
				retrieveFields()
			} else {
				findViewById<NestedScrollView>(R.id.registration_form).scrollTo(0, 0)
			}
		}
		// This is read after the click listener is attached, but a click can only arrive after
		// onCreate returns, so the flag is always set by then.
		isFBlogin= intent.getBooleanExtra("isFb", false)
	}
	
	override fun onResume() {
		super.onResume()
		// Runs on every resume until location has been asked for once, and then only while it is
		// granted; after a denial only the rationale's OK asks again.
		if (!locationAsked || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			getLocation()
	}
	
	override fun goToNext() {
		// finish drops this step from the back stack, so pressing back on step two does not return
		// here.
		this.startActivity(Intent(this.applicationContext, Registration2StepActivity::class.java))
		finish()
	}
	
	/**
	 * Every field is checked instead of stopping at the first empty one, so each empty field gets
	 * its own error. For example, with username and email empty, both are flagged and the result
	 * is false.
	 */
	private fun requiredFieldsSet(): Boolean {
		var proper = true
		val fields = arrayOf<EditText>(findViewById(R.id.username), findViewById(R.id.password), findViewById(R.id.email))
		for (field in fields) {
			if (field.text.isEmpty()) {
				field.error = getString(R.string.error_field_required)
				proper = false
			}
		}
		return proper
	}
	
	override fun showMessage(code: Int) {
		showMessage(getString(code))
	}
	
	override fun showMessage(message: String) {
		// Hides the progress indicator first, so a message from the presenter also ends the
		// loading state started by the sign-up click.
		showProgress(false)
		try {
			AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok) { di: DialogInterface, _: Int -> di.dismiss() }.show()
		}catch (e: Exception){
		
		}
	}
	
	override fun onBackPressed() {
		// LandingActivity is started before the default back handling finishes this activity.
		this.startActivity(Intent(this.applicationContext, LandingActivity::class.java))
		super.onBackPressed()
	}
	
	companion object {
		val PERMISSION_FINE_LOCATION = 0
		var RESULT_SELECT_IMAGE: Int = 1
			private set
		var RESULT_SELECT_LOCATION: Int = 2
			private set
		var PERMISSION_READ_STORAGE: Int = 3
			private set
		var PERMISSION_VIDEO: Int = 4
			private set
		var RESULT_SELECT_VIDEO: Int = 5
			private set
		val EXTRA_PROFILE_PIC: String = Registration1StepActivity::class.java.simpleName + ".EXTRA_PROFILE_PIC"
	}
	
	private fun explainPermissions() {
		AlertDialog.Builder(this)
			.setTitle(R.string.permission_location)
			.setMessage(R.string.permission_location_explaination)
			.setPositiveButton(R.string.ok) { dialog: DialogInterface, which: Int -> requestLocationPermission(false) }
			.setNegativeButton(R.string.action_exit_belrotia) { dialog: DialogInterface, which: Int -> finish() }
			.show()
	}
	
	private fun explainReadPermissions() {
		AlertDialog.Builder(this)
			.setTitle(R.string.permission_read_storage)
			.setMessage(R.string.permission_read_syorage_explaination)
			.setPositiveButton(R.string.ok) { dialog: DialogInterface, which: Int -> requestReadStoragePermission(false) }
			.setNegativeButton(R.string.action_exit_belrotia) { dialog: DialogInterface, which: Int ->  }
			.show()
	}
	
	private fun getLocation() {
		// Default location until the device reports its last known one
		presenter.setLocation(0.5155, 0.445141)
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestLocationPermission()
		} else {
			fusedLocationClient.lastLocation
				.addOnCompleteListener {
					// lastLocation can succeed with a null result when the device has no cached
					// fix; in that case the default set above stays in place.
					if (it.isSuccessful && it.result != null) {
						val location: Location = it.result!!
						presenter.setLocation(location.latitude, location.longitude)
					}
				}
		}
	}
	
	/**
	 * The rationale dialog's OK button passes explain as false, so the system request is made
	 * directly instead of reopening the dialog.
	 */
	private fun requestLocationPermission(explain: Boolean = true) {
		if (explain && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			explainPermissions()
		} else {
			locationAsked = true
			ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_FINE_LOCATION)
		}
	}
	
	private fun requestReadStoragePermission(explain: Boolean = true) {
		if (explain && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) && ActivityCompat
				.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			explainReadPermissions()
		} else {
			ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_READ_STORAGE)
		}
	}
	
	private fun setTitleText(code: Int) {
		setTitleText(getString(code))
	}
	
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		// An empty grantResults array explains again; a denial does so only while the system would
		// still ask, not after "don't ask again". Only the first entry is checked, and only the
		// location request code leads to a fresh getLocation call.
		if (grantResults.isEmpty()) {
			explainPermissions()
		} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) explainPermissions()
		} else if (requestCode == PERMISSION_FINE_LOCATION) {
			getLocation()
		}
	}
	
	private fun retrieveFields() {
		// Username and email are read as AutoCompleteTextView here but as EditText in
		// requiredFieldsSet. Both casts work because AutoCompleteTextView extends EditText.
		fields["username"] = findViewById<AutoCompleteTextView>(R.id.username).text.toString()
		fields["email"] = findViewById<AutoCompleteTextView>(R.id.email).text.toString()
		fields["password"] = findViewById<EditText>(R.id.password).text.toString()
		if(isFBlogin){
			presenter.attemptRegistrationFirstFB(fields)
		}else{
			presenter.attemptRegistrationFirst(fields)
		}
	}
	
	override fun goToMain() {}
	override fun finishActivity() {}
	override fun goToActivate() {
		TODO("not implemented")
	}
	override fun goToBan() {
		TODO("not implemented")
	}
}
