/*
 * Base Fragment that supplies the nullable view references BaseView asks for, all starting as null
 * for subclasses to assign. It also provides message helpers that resolve string resources and
 * show them in a Snackbar on the fragment's root view.
 */
package com.belrotia.android.view.fragment

import android.content.Context
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.belrotia.android.view.BaseView

open class BaseFragment : Fragment(), BaseView {

    override var viewContext: Context? = null
    override var badge: TextView? = null
    override var progressLoader: View? = null
    override var headerButtonLeft: RadioButton? = null
    override var headerButtonRight: RadioButton? = null
    override var headerButtons: RadioGroup? = null
    override var headerAction: ImageView? = null
    override var screenTitle: TextView? = null
    override var elements: List<View>? = null

    /**
     * Does nothing by default.
     */
    override fun finishActivity() {}

    override fun showMessage(message: String) {
        // The view is null before onCreateView and after the view is destroyed, so the message is
        // then silently dropped.
        if (view != null) {
            Snackbar.make(view!!, message, Snackbar.LENGTH_SHORT).show()
        }
    }

    fun setTitleText(titleId: Int) {
        // getString needs the fragment attached to a context and throws otherwise.
        val title = getString(titleId)
        setTitleText(title)
    }

    override fun showMessage(code: Int) {
        // The code is a string resource id, and the same attachment rule applies.
        val message = getString(code)
        showMessage(message)
    }
}
