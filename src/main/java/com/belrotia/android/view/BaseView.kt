/*
 * Shared screen contract. Implementers supply a context, content views, a progress loader and
 * header widgets. In return they get default title and progress behaviour, while messages and
 * closing stay abstract. showProgress cross-fades the content elements against the loader, with
 * show=true hiding content and revealing the loader.
 */
package com.belrotia.android.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

interface BaseView {

    var viewContext: Context?
    var elements: List<View>?
    var progressLoader: View?

    var screenTitle: TextView?
    var badge: TextView?
    var headerAction: ImageView?
    var headerButtons: RadioGroup?
    var headerButtonLeft: RadioButton?
    var headerButtonRight: RadioButton?

    fun setTitleText(title: String) {
        screenTitle?.text = title
    }

    fun showProgress(show: Boolean) {
        // If either elements or progressLoader is unset, the method returns before any view
        // changes.
        elements ?: return
        progressLoader ?: return
        // Falls back to 1000 ms when there is no context or the resource lookup yields null.
        val shortAnimTime = viewContext?.resources?.getInteger(android.R.integer.config_shortAnimTime)?.toLong() ?: 1000
        // Visibility is set before each fade starts and again when it ends. This leaves every view
        // in the requested state once alpha reaches 0 or 1.
        elements!!.forEach {
            it.visibility = if (show) View.GONE else View.VISIBLE
            it.animate().setDuration(shortAnimTime).alpha(
                    (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    it.visibility = if (show) View.GONE else View.VISIBLE
                }
            })
        }
        progressLoader!!.visibility = if (show) View.VISIBLE else View.GONE
        progressLoader!!.animate().setDuration(shortAnimTime).alpha(
                (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                progressLoader!!.visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }

    fun showMessage(message: String)
    fun showMessage(code: Int)
    fun finishActivity()
}
