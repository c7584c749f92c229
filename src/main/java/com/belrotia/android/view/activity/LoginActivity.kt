/*
 * Log-in screen, started by LandingActivity's "Log in" button. The username and password go to
 * the injected AuthPresenter, which logs in with Parse and answers through the AuthView callbacks:
 * an active account goes to MainActivity, a deactivated one is offered reactivation and a banned
 * one is told so. A link opens ResetPassActivity.
 */
package com.belrotia.android.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import com.parse.ParseUser
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.presentation.AuthPresenter
import com.belrotia.android.view.AuthView

import javax.inject.Inject

class LoginActivity : AppCompatActivity(), AuthView {
    override var viewContext: Context? = this
    override var elements: List<View>? = null
    override var progressLoader: View? = null
    override var screenTitle: TextView? = null
    override var badge: TextView? = null
    override var headerAction: ImageView? = null
    override var headerButtons: RadioGroup? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null

    @Inject
    lateinit var presenter: AuthPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        screenTitle = findViewById(R.id.screenTitle)
        elements = listOf(findViewById<View>(R.id.login_form))
        progressLoader = findViewById<ProgressBar>(R.id.load_progress)
        BelrotiaApplication.app.inject(this)

        findViewById<Button>(R.id.buttonLogin).setOnClickListener {
            presenter.attemptLogin(username(), password(), false)
        }
        findViewById<TextView>(R.id.forgotPassword).setOnClickListener {
            startActivity(Intent(applicationContext, ResetPassActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // The presenter is shared with ResetPassActivity, which detaches it when it pauses.
        presenter.view = this
    }

    private fun username() = findViewById<EditText>(R.id.username).text.toString()

    private fun password() = findViewById<EditText>(R.id.password).text.toString()

    override fun goToMain() {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("isFirst", false)
        startActivity(intent)
        finish()
    }

    /**
     * The account is deactivated: reactivating it logs in as usual, declining ends the session.
     */
    override fun goToActivate() {
        showProgress(false)
        AlertDialog.Builder(this)
                .setMessage("This account is deactivated. Do you want to reactivate it?")
                .setPositiveButton("Reactivate") { _, _ -> presenter.reactivateAccount(username(), password()) }
                .setNegativeButton("Cancel") { _, _ -> ParseUser.logOut() }
                .show()
    }

    override fun goToBan() {
        ParseUser.logOut()
        showMessage("This account has been banned.")
    }

    override fun goToNext() {
    }

    override fun finishActivity() {
    }

    override fun showMessage(code: Int) {
        showMessage(getString(code))
    }

    override fun showMessage(message: String) {
        showProgress(false)
        AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok) { di, _ -> di.dismiss() }.show()
    }

    override fun onBackPressed() {
        // LandingActivity finished itself when it started this screen.
        startActivity(Intent(applicationContext, LandingActivity::class.java))
        super.onBackPressed()
    }
}
