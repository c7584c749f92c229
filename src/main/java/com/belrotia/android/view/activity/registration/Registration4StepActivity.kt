/*
 * Collects the user's birth date for the fourth registration step and forwards the derived age to
 * the injected AuthPresenter. onCreate binds the shared AuthView views, injects the presenter and
 * attaches this activity as its view, so injection must happen before setView. Tapping the
 * settings row opens a date picker whose choice updates the label and the age field. The sign-up
 * button sends that age only when it is at least 18, and goToNext moves on to step five.
 */
package com.belrotia.android.view.activity.registration

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.AuthPresenter
import com.belrotia.android.view.AuthView
import java.text.SimpleDateFormat
import java.util.Calendar
import javax.inject.Inject

class Registration4StepActivity : AppCompatActivity(), AuthView {


    @Inject
    lateinit var presenter: AuthPresenter

    override var headerAction: ImageView? = null
    override var headerButtons: RadioGroup? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null
    override var elements: List<View>? = null

    override var progressLoader: View? = null
    override var screenTitle: TextView? = null
    override var badge: TextView? = null

    /**
     * Stays 0 until a date is picked, so pressing sign-up first always shows the age error.
     */
    var age: Int = 0

    override var viewContext: Context? = this


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_registration_4)

        elements = listOf(findViewById<NestedScrollView>(R.id.registration_form))
        progressLoader = findViewById<ProgressBar>(R.id.load_progress)
        screenTitle = findViewById<TextView>(R.id.screenTitle)
        setTitleText(R.string.action_sign_up)
        BelrotiaApplication.app.inject(this)
        presenter.view = this

        findViewById<ConstraintLayout>(R.id.topSettings).setOnClickListener { showDateDialog() }

        findViewById<Button>(R.id.buttonSignUp).setOnClickListener {
            if (age < 18) {
                showMessage(R.string.age_error)
            } else {
                // The presenter receives the age under the "age" key as a generic parameter map.
                val map = HashMap<String, Any>()
                map["age"] = age
                presenter.attemptRegistrationParams(map)
            }
        }
        val c = Calendar.getInstance()
        val dt = c.time
        // The label starts with today's date only as display text, and age is not computed from
        // it.
        val date = SimpleDateFormat("MMM dd, yyyy").format(dt)
        val ageValue = findViewById<TextView>(R.id.age_value)
        ageValue.text = date
    }

    private fun showDateDialog() {
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // The picker opens on today's date. The listener's own year parameter shadows the outer
        // one, so the picked values are passed to setDate.
        DatePickerDialog(this, AlertDialog.THEME_HOLO_DARK,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth -> setDate(year, monthOfYear, dayOfMonth) }, year, month, day)
                .show()

    }

    private fun setDate(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val c = Calendar.getInstance()
        c.set(Calendar.YEAR, year)
        c.set(Calendar.MONTH, monthOfYear)
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        val df = SimpleDateFormat("MMM dd, yyyy")
        val dateString = df.format(c.time)
        val ageValue = findViewById<TextView>(R.id.age_value)
        ageValue.text = dateString
        // Calendar months are zero-based here and in getAge, so the picker's month is passed
        // through unchanged.
        age = getAge(year, monthOfYear, dayOfMonth)
    }

    /**
     * Subtracts the birth year from the current year, then subtracts one if this year's birthday
     * is still ahead. For example, a birth month of 5 and day of 20 with today at month 5, day 10
     * and a year gap of 30 gives 29.
     */
    fun getAge(year: Int, month: Int, day: Int): Int {
        val dob = Calendar.getInstance()
        val today = Calendar.getInstance()


        // Only year, month and day are replaced; the time of day stays the current one.
        dob.set(year, month, day)
        if (today.timeInMillis < dob.timeInMillis) {
            age = 0
        }
        var age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
        if (dob.get(Calendar.MONTH) > today.get(Calendar.MONTH)) {
            age--
        } else if (dob.get(Calendar.MONTH) == today.get(Calendar.MONTH) && dob.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {
            age--
        }
        return age
    }

    override fun setTitleText(title: String) {
        // Calls AuthView's default implementation explicitly.
        super<AuthView>.setTitleText(title)
    }

    /**
     * Resolves a string resource so callers can pass resource ids.
     */
    private fun setTitleText(code: Int) {
        setTitleText(getString(code))
    }

    override fun showProgress(show: Boolean) {
        super.showProgress(show)
    }

    override fun goToActivate() {
        TODO("not implemented")
    }

    override fun goToBan() {
        TODO("not implemented")
    }

    override fun goToNext() {
        // Finishing removes this step from the back stack.
        startActivity(Intent(applicationContext, Registration5StepActivity::class.java))
        finish()
    }

    override fun goToMain() {


    }

    override fun showMessage(code: Int) {
        showMessage(getString(code))
    }

    override fun showMessage(message: String) {
        // Hides the loader before the dialog so an error or message never leaves it spinning.
        showProgress(false)
        try {
            AlertDialog
                    .Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok) { dialog, which -> dialog.dismiss() }
                    .show()
        } catch (e: Exception) {
        }

    }

    override fun finishActivity() {


    }


}
