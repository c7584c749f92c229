/*
 * Drives the login, password-reset, reactivation and multi-step sign-up flows against Parse and
 * reports progress, messages and navigation to the attached AuthView. Each network call runs in
 * the background and answers through a callback. On success the callback stores the returned
 * ParseUser in BelrotiaApplication.currentUser and navigates; on failure it shows the error text.
 * The shared fields map links the steps: setLocation must run before any registration method. A
 * registration method then splits the form into sign-up parameters and leftover profile data,
 * which attemptLogin later sends to updateInfo.
 */
package com.belrotia.android.presentation

import android.util.Log
import com.parse.FunctionCallback
import com.parse.LogInCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.ParseUser
import com.parse.RequestPasswordResetCallback
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.view.AuthView

/**
 * Implementation of the presenter for login
 */
class AuthPresenterImpl : AuthPresenter {

    /**
     * Every callback reaches the view through a safe call, so with no view attached the calls
     * still run but their results are not shown.
     */
    override var view: AuthView? = null

    /**
     * Holds the geo point from setLocation. After a registration method runs, it holds the
     * registration form itself, which attemptLogin with isRegistration set sends to updateInfo.
     */
    var fields = hashMapOf<String, Any>()

    /**
     * On success with a user, that user becomes the app's current user and the view opens the main
     * screen. Progress is hidden only on the error path, and a success with a null user triggers
     * nothing further.
     */
    override fun reactivateAccount(username: String, password: String) {
        this.view?.showProgress(true)
        val payload = mapOf("" to "")

        ParseCloud.callFunctionInBackground("reactivateAccount", payload, FunctionCallback<ParseUser> { user, e ->
            if (e == null) {
                if (user != null) {
                    BelrotiaApplication.currentUser = user
                    this.view?.goToMain()
                }
            } else {
                this.view?.showProgress(false)
                this.view?.showMessage(e.localizedMessage.toString())
            }
        })

    }

    /**
     * Sends the given map directly as the updateInfo parameters, the same call attemptLogin makes
     * after a sign-up, and advances with goToNext when a user comes back.
     */
    override fun attemptRegistrationParams(fields: HashMap<String, Any>) {

        this.view?.showProgress(true)

        ParseCloud.callFunctionInBackground("updateInfo", fields, FunctionCallback<ParseUser> { user, e ->
            if (e == null) {
                if (user != null) {
                    BelrotiaApplication.currentUser = user
                    this.view?.goToNext()
                }
            } else {
                this.view?.showProgress(false)
                this.view?.showMessage(e.localizedMessage.toString())
            }
        })
    }

    /**
     * Checks only that the address is non-empty before asking Parse for a reset email. The outcome
     * is shown as a message either way.
     */
    override fun attemptResetPass(email: String) {
        if (!isUsernameValid(email)) {
            this.view?.showMessage(R.string.error_email_invalid)
            return
        }

        ParseUser.requestPasswordResetInBackground(email, RequestPasswordResetCallback { e ->
            this.view?.showProgress(false)

            if (e == null) {
                this.view?.showMessage(R.string.check_your_email)

            } else {
                this.view?.showMessage(e.localizedMessage.toString())
            }
        })
    }

    /**
     * Validates the input, logs in through Parse, then branches. During registration it pushes the
     * stored fields to updateInfo; otherwise it routes by the user's state value.
     */
    override fun attemptLogin(username: String, password: String, isRegistration: Boolean) {
        if (!isUsernameValid(username)) {
            this.view?.showMessage(R.string.error_email_invalid)
            return
        } else if (!isPasswordValid(password)) {
            this.view?.showMessage(R.string.error_password_invalid)
            return
        }

        this.view?.showProgress(true)

        ParseUser.logInInBackground(username, password, LogInCallback { result, e ->
            if (result != null) {
                // Registration path: the account was just created by a sign-up cloud function, so
                // the extra profile data kept in fields is saved after logging in as that user.
                if (isRegistration) {
                    ParseCloud.callFunctionInBackground("updateInfo", fields, FunctionCallback<ParseUser> { user, e ->
                        if (e == null) {
                            if (user != null) {
                                BelrotiaApplication.currentUser = user
                                this.view?.goToNext()
                            }
                        } else {
                            this.view?.showMessage(e.localizedMessage.toString())
                        }
                    })


                } else {
                    Log.d("Log", "state " + result?.get("state"))
                    // Only the three listed values navigate; a missing state or any other string
                    // leaves the view on this screen with progress still shown. Example: state
                    // "banned" fails the first two comparisons and reaches goToBan.
                    if (result?.get("state") != null) {
                        if (result?.get("state") as String == "active") {
                            BelrotiaApplication.currentUser = result!!
                            this.view?.goToMain()
                        } else if (result?.get("state") as String == "deactivated") {
                            this.view?.goToActivate()
                        } else if (result?.get("state") as String == "banned") {
                            this.view?.goToBan()
                        }
                    }
                }
            } else {
                // Parse reports either a user or an exception, so a null result is treated as
                // carrying a non-null error.
                System.err.println(e!!.code)
                e.printStackTrace()
                this.view?.showProgress(false)
                this.view?.showMessage(e.localizedMessage.toString())
            }
        })
    }

    /**
     * Copies username, email and password, which must all be present as Strings or the casts
     * throw. Unlike the other registration methods, it leaves them in registrationFields, so they
     * also reach updateInfo later.
     */
    override fun attemptRegistrationFirst(registrationFields: HashMap<String, Any>) {

        this.view?.showProgress(true)

        var requiredFields = hashMapOf<String, Any>();

        requiredFields["username"] = registrationFields["username"] as String
        requiredFields["email"] = registrationFields["email"] as String
        requiredFields["password"] = registrationFields["password"] as String

        // Location is required, so setLocation must have run first. Otherwise only an info message
        // is shown and nothing is sent.
        if (fields["location"] != null) {
            registrationFields["location"] = fields["location"]!!
            requiredFields["location"] = fields["location"]!!

            // Swapping in the form map, which now carries the location, makes it the data
            // attemptLogin sends to updateInfo after signing in.
            fields = registrationFields

            ParseCloud.callFunctionInBackground("signUp2", requiredFields, FunctionCallback<ParseUser> { user, e ->

                if (e != null) {
                    System.err.println(e.localizedMessage)
                    e.printStackTrace()
                    this.view?.showMessage(e.localizedMessage)
                } else {
                    println("Object type: " + user?.javaClass)
                    // Signs in with the same credentials and isRegistration set, chaining into the
                    // updateInfo step.
                    this.attemptLogin(requiredFields["username"] as String, requiredFields["password"] as String, true)
                }
            })

        } else {
            this.view?.showMessage(R.string.info_location_required)
        }
    }

    /**
     * Performs the same split as attemptRegistration but calls the authSetup cloud function
     * instead of signUp.
     */
    override fun attemptRegistrationFirstFB(registrationFields: HashMap<String, Any>) {

        this.view?.showProgress(true)

        var requiredFields = hashMapOf<String, Any>();

        if (fields["location"] != null) {
            registrationFields["location"] = fields["location"]!!
            requiredFields["location"] = fields["location"]!!

            fields = registrationFields

            // Each credential is moved rather than copied: it goes into requiredFields and is
            // removed from fields, leaving only profile data for updateInfo. Username and password
            // must be present Strings; email, thumbnail and photo are optional.
            requiredFields["username"] = fields["username"] as String
            fields.remove("username")

            if (fields["email"] != null) {
                requiredFields["email"] = fields["email"] as String
            }

            fields.remove("email")

            requiredFields["password"] = fields["password"] as String
            fields.remove("password")

            if (fields["thumbnail"] != null) {
                requiredFields["thumbnail"] = fields["thumbnail"]!!
                fields.remove("thumbnail")
            }

            if (fields["photo"] != null) {
                requiredFields["photo"] = fields["photo"]!!
                fields.remove("photo")
            }


            ParseCloud.callFunctionInBackground("authSetup", requiredFields, FunctionCallback<ParseUser> { user, e ->

                if (e != null) {
                    System.err.println(e.localizedMessage)
                    e.printStackTrace()
                    this.view?.showMessage(e.localizedMessage)
                } else {
                    println("Object type: " + user?.javaClass)
                    this.attemptLogin(requiredFields["username"] as String, requiredFields["password"] as String, true)
                }
            })

        } else {
            this.view?.showMessage(R.string.info_location_required)
        }

    }

    /**
     * Splits the registration form into sign-up parameters and leftover profile data, calls
     * signUp, then logs in to save the rest. The sign-up parameters are location, username,
     * password and, when present, email, thumbnail and photo.
     */
    override fun attemptRegistration(registrationFields: HashMap<String, Any>) {

        this.view?.showProgress(true)

        var requiredFields = hashMapOf<String, Any>();

        if (fields["location"] != null) {
            registrationFields["location"] = fields["location"]!!
            requiredFields["location"] = fields["location"]!!

            fields = registrationFields
            requiredFields["username"] = fields["username"] as String
            fields.remove("username")

            if (fields["email"] != null) {
                requiredFields["email"] = fields["email"] as String
            }

            // Runs even when email is absent; HashMap.remove on a missing key just returns null.
            fields.remove("email")

            requiredFields["password"] = fields["password"] as String
            fields.remove("password")

            if (fields["thumbnail"] != null) {
                requiredFields["thumbnail"] = fields["thumbnail"]!!
                fields.remove("thumbnail")
            }

            if (fields["photo"] != null) {
                requiredFields["photo"] = fields["photo"]!!
                fields.remove("photo")
            }


            ParseCloud.callFunctionInBackground("signUp", requiredFields, FunctionCallback<ParseUser> { user, e ->

                if (e != null) {
                    System.err.println(e.localizedMessage)
                    e.printStackTrace()
                    this.view?.showMessage(e.localizedMessage)
                } else {
                    println("Object type: " + user?.javaClass)
                    this.attemptLogin(requiredFields["username"] as String, requiredFields["password"] as String, true)
                }
            })

        } else {
            this.view?.showMessage(R.string.info_location_required)
        }

    }

    /**
     * Rejects only the empty string. It also checks email addresses, so any non-empty text such as
     * " " passes.
     */
    private fun isUsernameValid(username: String): Boolean {
        return username.length > 0
    }

    /**
     * Stores the location that every registration method checks for. It must be called before
     * them, and a later call replaces the earlier point.
     */
    override fun setLocation(latitude: Double, longitude: Double) {
        fields["location"] = ParseGeoPoint(latitude, longitude)
    }

    private fun isPasswordValid(password: String): Boolean {
        return true
    }
}
