/*
 * Landing screen that shows a two-column grid of users behind a touch-blocking cover and, two
 * seconds after creation, tries to resume a stored Parse session. A valid session is routed to the
 * main screen or to the registration step for the first missing profile field. With no session, or
 * a rejected one, the login and sign-up buttons are shown and the grid starts scrolling on its
 * own. Facebook login goes through ParseFacebookUtils, which needs onActivityResult to forward
 * results to it before its callback fires. Every route that signs a user in stores that user in
 * BelrotiaApplication.currentUser before starting the next activity.
 */
package com.belrotia.android.view.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import com.crashlytics.android.Crashlytics
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseFacebookUtils
import com.parse.ParseUser
import com.belrotia.android.R
import com.belrotia.android.BelrotiaApplication
import com.belrotia.android.view.activity.registration.Registration1StepActivity
import com.belrotia.android.view.activity.registration.Registration3StepActivity
import com.belrotia.android.view.activity.registration.Registration4StepActivity
import com.belrotia.android.view.activity.registration.Registration5StepActivity
import com.belrotia.android.view.activity.registration.Registration6StepActivity
import com.belrotia.android.view.adapter.LandingUserAdapter
import com.belrotia.android.view.scroller.LandingScroller
import io.fabric.sdk.android.Fabric

class LandingActivity : AppCompatActivity() {

    /**
     * Created in onCreate and registered with the Facebook LoginButton, so it is null until
     * onCreate has run.
     */
    var callbackManager: CallbackManager? = null

    private val handler = Handler()
    private val check = Runnable { checkData() }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing)
        Fabric.with(this, Crashlytics())

        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)

        callbackManager = CallbackManager.Factory.create()
        // The widget button asks for the email permission, and its callback only logs each outcome
        // without signing anyone in.
        findViewById<LoginButton>(R.id.login_button_fb).setReadPermissions("email")
        findViewById<LoginButton>(R.id.login_button_fb).registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.d("Log", "onSuccess")
            }

            override fun onCancel() {
                Log.d("Log", "onCancel")
            }

            override fun onError(exception: FacebookException) {
                Log.d("Log", "onError")
            }

        })

        findViewById<ImageView>(R.id.fb_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val permissions = arrayListOf("")
                // Starts the Parse-backed Facebook login. Its result comes back through
                // onActivityResult, and a null user only logs, so the user stays on this screen.
                ParseFacebookUtils.logInWithReadPermissionsInBackground(this@LandingActivity, permissions, object : LogInCallback {
                    override fun done(user: ParseUser?, err: ParseException?) {
                        if (user == null) {
                            Log.d("MyApp", "Uh oh. The user cancelled the Facebook login.")
                        } else if (user.isNew) {
                            Log.d("MyApp", "User signed up and logged in through Facebook!")
                            BelrotiaApplication.currentUser = user
                            val intent = Intent(this@LandingActivity.applicationContext, Registration1StepActivity::class.java)
                            intent.putExtra("isFb", true)
                            startActivity(intent)
                            finish()
                        } else {
                            Log.d("MyApp", "User logged in through Facebook!")
                            BelrotiaApplication.currentUser = user
                            startActivity(Intent(this@LandingActivity.applicationContext, MainActivity::class.java))
                            finish()
                        }
                    }
                })
            }
        })

        findViewById<Button>(R.id.buttonSignUp).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both buttons finish this activity after starting the next one, so pressing back
                // does not return here. enableLoginUI makes them visible.
                startActivity(Intent(this@LandingActivity.applicationContext, Registration1StepActivity::class.java))
                finish()
            }
        })

        findViewById<Button>(R.id.buttonLogin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@LandingActivity.applicationContext, LoginActivity::class.java))
                finish()
            }
        })

        // The cover swallows all touches so the grid behind it cannot be scrolled by hand
        findViewById<RelativeLayout>(R.id.cover).setOnTouchListener(object : View.OnTouchListener {
            // Returning true marks every touch as consumed, so it never reaches the views
            // underneath.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                return true
            }
        })

        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // Lets the layout move items between the two columns to close gaps that appear while
        // scrolling.
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS
        findViewById<RecyclerView>(R.id.landingUserGrid).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.landingUserGrid).adapter = LandingUserAdapter()

        // A Handler created here posts to the thread running onCreate, so checkData runs on the UI
        // thread after 2000 ms, unless the screen is destroyed first.
        handler.postDelayed(check, 2000)
    }

    // Resumes a stored session and routes to the matching screen, or shows the login buttons
    private fun checkData() {

        // If there is no cached user or its session token is null, the user is not signed in and
        // the login buttons are shown.
        BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
        if (BelrotiaApplication.currentUser?.sessionToken == null) {
            enableLoginUI()
        } else {
            // Checks the cached token in the background. A null user in the callback means it was
            // rejected, so the session is logged out and the login UI is shown.
            ParseUser.becomeInBackground(BelrotiaApplication.currentUser!!.sessionToken, object : LogInCallback {
                override fun done(user: ParseUser?, e: ParseException?) {
                    if (user != null) {

                        // A missing or false inSetup value sends the user straight to MainActivity
                        // with CLEAR_TOP and isFirst false. A true value resumes registration.
                        if (user.get("inSetup") != null) {
                            if (user.get("inSetup") as Boolean) {
                                // A missing email restarts registration at step one. Otherwise the
                                // first null field, checked in order gender, age,
                                // verificationPhoto, photo, picks step 3, 4, 5 or 6. For example,
                                // a user with gender set but no age lands on
                                // Registration4StepActivity.
                                if (user.get("email") == null) {
                                    val intent = Intent(this@LandingActivity.applicationContext, Registration1StepActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                } else {
                                    // This is the default when all four fields are present, and
                                    // this path starts MainActivity without the flag or extra used
                                    // on the other paths.
                                    var intent = Intent(this@LandingActivity.applicationContext, MainActivity::class.java)

                                    if (user.get("gender") == null) {
                                        intent = Intent(this@LandingActivity.applicationContext, Registration3StepActivity::class.java)
                                    } else if (user.get("age") == null) {
                                        intent = Intent(this@LandingActivity.applicationContext, Registration4StepActivity::class.java)
                                    } else if (user.get("verificationPhoto") == null) {
                                        intent = Intent(this@LandingActivity.applicationContext, Registration5StepActivity::class.java)
                                    } else  if (user.get("photo") == null) {
                                        intent = Intent(this@LandingActivity.applicationContext, Registration6StepActivity::class.java)
                                    }
                                    startActivity(intent)
                                    finish()
                                }
                            } else {
                                val intent = Intent(this@LandingActivity.applicationContext, MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                intent.putExtra("isFirst", false)
                                startActivity(intent)
                                finish()
                            }
                        } else {
                            val intent = Intent(this@LandingActivity.applicationContext, MainActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            intent.putExtra("isFirst", false)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        if (e?.code != ParseException.CONNECTION_FAILED) ParseUser.logOut()
                        BelrotiaApplication.currentUser = ParseUser.getCurrentUser()
                        enableLoginUI()
                    }
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)
        // Hands the result to ParseFacebookUtils so the fb_login LogInCallback can be called.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data)
    }

    private fun enableLoginUI() {

        val login = findViewById<Button>(R.id.buttonLogin)
        login.setVisibility(View.VISIBLE)

        val signUp = findViewById<Button>(R.id.buttonSignUp)
        signUp.setVisibility(View.VISIBLE)

        val scroller = LandingScroller()
        // Sets the largest possible position as the target, so the smooth scroll keeps moving
        // toward the end of the grid instead of stopping at a nearby item.
        scroller.setTargetPosition(Integer.MAX_VALUE)
        findViewById<RecyclerView>(R.id.landingUserGrid).layoutManager.startSmoothScroll(scroller)
    }

    override fun onStop() {
        super.onStop()

        // With the adapter set to null, the RecyclerView lets go of its item views while the
        // screen is not visible.
        findViewById<RecyclerView>(R.id.landingUserGrid).adapter = null
    }

    override fun onRestart() {
        super.onRestart()
        findViewById<RecyclerView>(R.id.landingUserGrid).adapter = LandingUserAdapter()
    }

    override fun onDestroy() {
        handler.removeCallbacks(check)
        super.onDestroy()
    }
}
