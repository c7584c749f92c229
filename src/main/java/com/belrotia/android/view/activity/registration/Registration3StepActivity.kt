/*
 * Third registration screen. It asks for a gender through a spinner and passes the choice to the
 * presenter. onCreate binds the layout views to the AuthView properties, injects AuthPresenter and
 * attaches this activity as its view. The sign-up button then either prompts when nothing is
 * picked or sends a one-entry params map to attemptRegistrationParams. goToNext opens the fourth
 * step and finishes this one.
 */
package com.belrotia.android.view.activity.registration

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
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
import com.belrotia.android.view.NoDefaultSpinner
import java.util.HashMap
import javax.inject.Inject

class Registration3StepActivity: AppCompatActivity(), AuthView {
    override var progressLoader: View? = null
    override var badge: TextView? = null
    override var headerAction: ImageView? = null
    @Inject
    lateinit var presenter: AuthPresenter
    override var elements: List<View>? = null
    override var screenTitle: TextView? = null
    override var headerButtons: RadioGroup? = null
    override var viewContext: Context? = this
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null

    override fun finishActivity() {
    }

    override fun goToMain() {
    }

    override fun goToNext() {
        val intent = Intent(applicationContext, Registration4StepActivity::class.java)
        startActivity(intent)
        // Finishing here removes this step from the back stack, so Back from step four skips it.
        finish()
    }
    override fun goToBan() {
        TODO("not implemented")
    }

    override fun goToActivate() {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_3)
        elements = listOf(findViewById<NestedScrollView>(R.id.registration_form))
        progressLoader = findViewById<ProgressBar>(R.id.load_progress)
        screenTitle = findViewById(R.id.screenTitle)
        setTitleText(R.string.action_sign_up)

        // The presenter is lateinit, so injection has to happen before it is touched on the next
        // line.
        BelrotiaApplication.getApp().inject(this)
        presenter.view = this
        val mSpinner = findViewById<NoDefaultSpinner>(R.id.gender)
        // Entries come from the choices_gender array resource, shown with the platform's
        // simple_list_item_1 row layout.
        mSpinner.adapter = ArrayAdapter.createFromResource(this, R.array.choices_gender, android.R.layout.simple_list_item_1)
        findViewById<Button>(R.id.buttonSignUp).setOnClickListener(View.OnClickListener {
            // A null selectedItem means no entry has been picked yet, so the request is not sent
            // and the select_gender prompt appears instead.
            if (findViewById<NoDefaultSpinner>(R.id.gender)?.selectedItem == null) {
                showMessage(getString(R.string.select_gender))
            } else {
                val params = HashMap<String, Any>()
                // The map's only key is "gender", and its value is the selected entry from
                // choices_gender itself, not its position in the list.
                params.put("gender", findViewById<NoDefaultSpinner>(R.id.gender)!!.selectedItem)
                presenter.attemptRegistrationParams(params)
            }
        })
    }

    private fun setTitleText(code: Int) {
        setTitleText(getString(code))
    }

    override fun showMessage(code: Int) {
        showMessage(getString(code))
    }

    /**
     * Progress is hidden before the dialog is shown, and any exception from the builder or show()
     * is swallowed, so this method never throws.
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
