/*
 * Second registration screen. It greets the signed-in user by username and, when the sign-up
 * button is pressed, opens the third step and closes itself. onCreate binds the layout views to
 * the AuthView properties, injects AuthPresenter and registers this activity as its view. If there
 * is no current user, the screen finishes at once.
 */
package com.belrotia.android.view.activity.registration

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.content.Context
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
import javax.inject.Inject

class Registration2StepActivity: AppCompatActivity(), AuthView {
    override var elements: List<View>? = null
    override var progressLoader: View? = null
    @Inject
    lateinit var presenter: AuthPresenter
    override var screenTitle: TextView? = null
    override var headerButtons: RadioGroup? = null
    /**
     * The activity itself is the context, so this is non-null from construction onward.
     */
    override var viewContext: Context? = this
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null
    override var badge: TextView? = null
    override var headerAction: ImageView? = null


    override fun goToMain() {
    }

    override fun goToBan() {
        TODO("not implemented")
    }

    override fun goToActivate() {
        TODO("not implemented")
    }

    override fun finishActivity() {
    }

    override fun goToNext() {
        val intent = Intent(applicationContext, Registration3StepActivity::class.java)
        intent.putExtra("isFirst", true)
        startActivity(intent)
        // Finishing after startActivity drops this step from the back stack, so Back from step
        // three does not return here.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_2)
        elements = listOf(findViewById<NestedScrollView>(R.id.registration_form))
        progressLoader = findViewById<ProgressBar>(R.id.load_progress)
        screenTitle = findViewById(R.id.screenTitle)
        setTitleText(R.string.action_sign_up)

        // Injection must come before presenter.view is set, because reading the lateinit presenter
        // earlier throws UninitializedPropertyAccessException.
        BelrotiaApplication.getApp().inject(this)
        presenter.view = this
        // The early return keeps the greeting, which force-unwraps the current user with !!, from
        // running when there is no user.
        if (BelrotiaApplication.getCurrentUser() == null) {
            finish()
            return
        }
        val tv_welcome = findViewById<TextView>(R.id.tv_welcome)
        tv_welcome.text = String.format(getString(R.string.welcome_register), BelrotiaApplication.getCurrentUser()!!.get("username"))
        findViewById<Button>(R.id.buttonSignUp).setOnClickListener { goToNext() }
    }

    private fun setTitleText(code: Int) {
        setTitleText(getString(code))
    }

    override fun showMessage(code: Int) {
        showMessage(getString(code))
    }

    /**
     * Any exception from building or showing the dialog is discarded, so showMessage never throws
     * to its caller.
     */
    override fun showMessage(message: String) {
        showProgress(false)
        try {
            AlertDialog.Builder(this).setMessage(message)
                    .setPositiveButton(R.string.ok) { di, _ -> di.dismiss() }.show()
        } catch (e: Exception) {
        }
    }


}
