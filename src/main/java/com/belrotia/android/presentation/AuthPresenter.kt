/*
 * Contract the auth screens call with their raw form input; results return through the attached
 * view's callbacks, such as goToMain, goToActivate and goToBan.
 */
package com.belrotia.android.presentation

import com.belrotia.android.view.AuthView

/**
 * Presenter of the log-in, sign-up and password-reset screens.
 */
interface AuthPresenter {
    /**
     * LoginActivity sets this in onResume, since the shared instance may point at another screen.
     */
    var view: AuthView?
    fun reactivateAccount(username: String, password: String)
    fun attemptRegistrationParams(fields: HashMap<String, Any>)
    fun attemptResetPass(email: String)
    fun attemptLogin(username: String, password: String, isRegistration: Boolean)
    fun attemptRegistrationFirst(registrationFields: HashMap<String, Any>)
    fun attemptRegistrationFirstFB(registrationFields: HashMap<String, Any>)
    fun attemptRegistration(registrationFields: HashMap<String, Any>)
    fun setLocation(latitude: Double, longitude: Double)
}
