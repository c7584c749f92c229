/*
 * Drives a profile screen by calling Parse Cloud functions in the background and passing each
 * outcome to the attached ProfileView. loadUser must succeed first, because every later action
 * reads the target's "objectId" from the stored user map. Like and unlike update the view before
 * the call and undo that change if the call fails. Block and report close the screen only after
 * the server confirms.
 */
package com.belrotia.android.presentation

import android.content.Context
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.belrotia.android.R
import com.belrotia.android.view.ProfileView
import com.belrotia.android.view.activity.VideoActivity

/**
 * Default implementation. Gets api result from cloud and notifies view about results
 */
internal class ProfilePresenterImpl : ProfilePresenter {

    /**
     * Holds the profile map from the last successful loadUser and stays null until then; each
     * action reads its "objectId" entry.
     */
    override var user: HashMap<String, Any?>? = null
    /**
     * Every call on the view goes through a safe call, so callbacks do nothing while no view is
     * attached.
     */
    override var view: ProfileView? = null

    override fun loadUser(id: String) {
        view?.showProgress(true)
        // The callback branches on e: when it is non-null the error path runs, otherwise the run
        // block handles the response.
        ParseCloud.callFunctionInBackground("getProfile", mapOf("userId" to id),
            FunctionCallback<HashMap<String, Any?>> { response, e ->
                e?.let {
                    view?.showProgress(false)
                    view?.showMessage(it.localizedMessage.toString())
                } ?: run {
                    view?.setUserData(response)
                    // The response is stored only on success, so a failed load keeps whichever
                    // user was loaded before.
                    user = response
                }
            })
    }

    override fun like() {
        // The view shows liked before the server answers, and the error branch sets it back to
        // false.
        view?.setLiked(true)
        // If no user is loaded, or the map has no objectId entry, an empty string is sent as the
        // id.
        val userId = user?.let { it["objectId"] } ?: ""
        ParseCloud.callFunctionInBackground("like", mapOf("userId" to userId),
            FunctionCallback<Void> { _, e ->
                e?.let {
                    view?.showMessage(it.localizedMessage.toString())
                    view?.setLiked(false)
                } ?: run {
                    view?.showMessage(R.string.result_like)
                }
            })
    }

    override fun unlike() {
        // Mirrors like: the view shows unliked at once, and liked is restored if unLike fails.
        view?.setLiked(false)
        val userId = user?.let { it["objectId"] } ?: ""
        ParseCloud.callFunctionInBackground("unLike", mapOf("userId" to userId),
            FunctionCallback<Void> { _, e ->
                e?.let {
                    view?.showMessage(it.localizedMessage.toString())
                    view?.setLiked(true)
                } ?: run {
                    view?.showMessage(R.string.result_unlike)
                }
            })
    }

    override fun block() {
        // The liked state is cleared before the call, and the error branch does not restore it.
        view?.setLiked(false)
        val userId = user?.let { it["objectId"] } ?: ""
        ParseCloud.callFunctionInBackground("block", mapOf("userId" to userId),
            FunctionCallback<Void> { _, e ->
                e?.let {
                    view?.showMessage(it.localizedMessage.toString())
                } ?: run {
                    view?.showMessage(R.string.result_blocked)
                    // The screen closes only after the server confirms the block.
                    view?.finishActivity()
                }
            })
    }

    override fun report(reason: String) {
        view?.setLiked(false)
        val userId = user?.let { it["objectId"] } ?: ""
        // The reason is sent as given, together with the target id.
        ParseCloud.callFunctionInBackground("report", mapOf("userId" to userId, "reason" to reason),
            FunctionCallback<Void> { _, e ->
                e?.let {
                    view?.showMessage(it.localizedMessage.toString())
                } ?: run {
                    view?.showMessage(R.string.result_reported)
                    view?.finishActivity()
                }
            })
    }

    override fun wink() {
        val userId = user?.let { it["objectId"] } ?: ""
        ParseCloud.callFunctionInBackground("wink", mapOf("userId" to userId),
            FunctionCallback<Void> { _, e ->
                e?.let {
                    view?.showMessage(it.localizedMessage.toString())
                } ?: run {
                    // The winked state is set only after the call succeeds, so a failure leaves
                    // the view unchanged.
                    view?.setWinked(true)
                    view?.showMessage(R.string.result_wink)
                }
            })
    }

    override fun call(context: Context) {
        view?.showProgress(true)
        val userId = user?.let { it["objectId"] } ?: ""
        ParseCloud.callFunctionInBackground("getVideoRoom", mapOf("userId" to userId),
            FunctionCallback<HashMap<String, String>> { c, e ->
                if (e != null) {
                    view?.showMessage(e.localizedMessage)
                } else {
                    // The "token" and "room" entries of the returned map are passed on; a missing
                    // key yields null.
                    VideoActivity.startActivity(c["token"], c["room"], context)
                }
                // This runs after either branch, so the spinner started at the top is always
                // cleared.
                view?.showProgress(false)
            })
    }
}
