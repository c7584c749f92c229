/*
 * Lets the user request a password reset by entering an address, and serves as the AuthView that
 * an injected AuthPresenter drives. onCreate inflates the layout, looks up the title, the input
 * views and the loader, then injects dependencies. The presenter is bound to this view only
 * between onResume and onPause. Of the navigation callbacks, only goToMain does anything.
 */
package com.belrotia.android.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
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

import javax.inject.Inject

class ResetPassActivity : AppCompatActivity(), AuthView {

    override var viewContext: Context? = this

    override fun goToNext() {

    }

    override fun goToActivate() {

    }

    override var elements: List<View>? = null

    override var headerAction: ImageView? = null
    override var headerButtonRight: RadioButton? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtons: RadioGroup? = null
    override var screenTitle: TextView? = null
    override var progressLoader: View? = null

    /**
     * Finishing after the launch means Back from MainActivity does not return here.
     */
    override fun goToMain() {
        this.startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }

    override fun goToBan() {

    }

    override var badge: TextView? = null

    override fun finishActivity() {

    }

    override fun setTitleText(title: String) {
        screenTitle?.text = title
    }

    @Inject
    lateinit var presenter: AuthPresenter

    /**
     * Looks up the string for the resource id, then shows it through the String overload.
     */
    override fun showMessage(code: Int) {
        showMessage(getString(code))
    }

    override fun showMessage(message: String) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pass)
        screenTitle = findViewById(R.id.screenTitle)
        // The list holds the email holder and the reset button, in that order.
        elements = listOf(findViewById<TextInputLayout>(R.id.emailHolder), findViewById<Button>(R.id.reset_button))
        progressLoader = findViewById<ProgressBar>(R.id.load_progress)

        // The presenter is injected after the views are found, and before onResume reads the
        // lateinit presenter.
        BelrotiaApplication.app.inject(this)

        setTitleText(getString(R.string.action_reset_pass))
    }

    override fun onResume() {
        super.onResume()
        // The view is attached again on every resume, because onPause detaches it.
        presenter.view = this

        // Each resume sets a new listener, replacing the previous one rather than stacking it.
        findViewById<Button>(R.id.reset_button).setOnClickListener {
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden using the username field's window token, before the entered
            // text goes to the presenter.
            imm.hideSoftInputFromWindow(findViewById<AutoCompleteTextView>(R.id.username).applicationWindowToken, 0)
            presenter.attemptResetPass(findViewById<AutoCompleteTextView>(R.id.username).text.toString())
        }
    }

    override fun onPause() {
        super.onPause()
        // Passes null to undo the attach made in onResume.
        presenter.view = null
    }
}
