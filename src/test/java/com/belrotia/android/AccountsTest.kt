/*
 * Runs the app's account flows end to end under Robolectric against the server that Server calls:
 * Splash and Landing routing by session, the six-step email sign-up, Facebook sign-in, log-in
 * refusals, password-reset mail and selfie resubmission. Tests tap real views, follow each started
 * app intent with next and build its screen with open. cropPhoto answers the cropper with a
 * generated JPEG, dialogs are read through ShadowDialog, and saved data is checked with
 * Server.call. offline points the Parse SDK's static server URL at an unreachable address and
 * shrinks its retry delay, restoring both afterwards.
 */
package com.belrotia.android

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.os.Bundle
import android.os.Parcelable
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.theartofdev.edmodo.cropper.CropImage
import java.util.Date
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import com.belrotia.android.view.activity.LandingActivity
import com.belrotia.android.view.activity.LoginActivity
import com.belrotia.android.view.activity.ResetPassActivity
import com.belrotia.android.view.activity.MainActivity
import com.belrotia.android.view.activity.SplashActivity
import com.belrotia.android.view.activity.registration.Registration1StepActivity
import com.belrotia.android.view.activity.registration.Registration2StepActivity
import com.belrotia.android.view.activity.registration.Registration3StepActivity
import com.belrotia.android.view.activity.registration.Registration4StepActivity
import com.belrotia.android.view.activity.registration.Registration5StepActivity
import com.belrotia.android.view.activity.registration.Registration6StepActivity
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AccountsTest : AppTest() {
    /** The next of the app's screens started, once the app's server calls let it (permission requests and libraries' screens aside). */
    private fun next(from: Activity): Intent {
        var intent: Intent? = null
        // Each poll pops one intent off the shadow's queue, so intents for other packages, such as
        // permission or library screens, are dropped on the way.
        waitFor { intent = shadowOf(from).nextStartedActivity; intent?.component?.className?.startsWith("com.belrotia") == true }
        return intent!!
    }

    /**
     * setup() takes the activity named by the intent to the resumed state with that intent, so its
     * extras reach it; T is an unchecked cast.
     */
    private fun <T : Activity> open(intent: Intent): T =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** A picture taken for the cropper: a real JPEG file, as CropImageActivity hands back. */
    private fun photo(): File {
        // nanoTime keeps each photo's file name distinct in the cache dir.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "crop${System.nanoTime()}.jpg")
        // A 64x64 single-colour bitmap saved at quality 90 is a small but valid JPEG for the
        // screen to read.
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.rgb(200, 120, 80))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** Taps the screen's picture, and the cropper returns a cropped photo. */
    private fun cropPhoto(screen: Activity) {
        screen.findViewById<ImageView>(R.id.selfiePic).performClick()
        // Tapping selfiePic must start the cropper for a result with CropImage's request code; the
        // reply then answers that intent with RESULT_OK and the file's URI.
        val crop = shadowOf(screen).nextStartedActivityForResult
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, crop.requestCode)
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo())))
    }

    /**
     * Returns the message text of the latest dialog, or null when no dialog was shown or it has no
     * standard message view.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Parse's Delete operation: when given as a field's value, it removes that field from the
     * saved object.
     */
    private val delete = JSONObject(mapOf("__op" to "Delete"))

    /** Runs the block with the server out of reach, the app's calls failing at once instead of after their retries. */
    private fun offline(block: () -> Unit) {
        // Both members are static, so get(null), set(null) and invoke(null) act on the classes
        // themselves; the current URL is kept so it can be restored in finally.
        val server = Class.forName("com.parse.ParseRESTCommand").getDeclaredField("server").apply { isAccessible = true }
        val retryDelay = Class.forName("com.parse.ParseRequest").getDeclaredMethod("setDefaultInitialRetryDelay", Long::class.javaPrimitiveType).apply { isAccessible = true }
        val reachable = server.get(null)
        try {
            // Loopback port 9 normally has no listener, so each connection is refused at once.
            server.set(null, java.net.URL("http://127.0.0.1:9/parse/"))
            // A 1 ms initial retry delay lets the SDK's retries run out almost immediately.
            retryDelay.invoke(null, 1L)
            block()
        } finally {
            server.set(null, reachable)
            // The delay is set back to 1000 ms rather than to a value read beforehand, so the rest
            // of the suite runs with that delay.
            retryDelay.invoke(null, 1000L)
        }
    }

    @Test
    fun splashSendsAValidSessionToMainAndARejectedOneToLanding() {
        val user = Server.newUser()
        // A live session on a fresh user makes Splash route to Main.
        Server.logIn(user)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, next(splash).component!!.className)

        // out of the server's reach, the stored session is kept for the next start
        offline {
            val offline = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertEquals(LandingActivity::class.java.name, next(offline).component!!.className)
            assertEquals(user.getString("sessionToken"), ParseUser.getCurrentUser()?.sessionToken)
        }

        // Logging out through the server invalidates the token while the device still stores it,
        // so the next Splash must see it refused, route to Landing and clear the local user.
        Server.call("POST", "logout", JSONObject(), user.getString("sessionToken"))
        val again = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LandingActivity::class.java.name, next(again).component!!.className)
        assertNull(ParseUser.getCurrentUser())
    }

    @Test
    fun landingKeepsItsGridOverAStopAndRoutesNoOneOnceClosed() {
        Server.logIn(Server.newUser())
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup()
        // A full stop and restart cycle must leave the grid's adapter in place.
        landing.pause().stop().restart().start().resume()
        assertEquals(true, landing.get().findViewById<RecyclerView>(R.id.landingUserGrid).adapter != null)
        landing.pause().stop().destroy()
        // After destroy, two seconds of main-looper time and settle let any delayed work run; none
        // of it may start a screen from the closed Landing.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        settle()
        assertNull(shadowOf(landing.get()).nextStartedActivity)
    }

    @Test
    fun landingResumesSetupAtTheFirstUnfinishedStep() {
        // A small uploaded file, tagged with Parse's File type, gives the photo fields a real
        // value.
        val file = Server.call("POST", "files/a.jpg", JSONObject(mapOf("a" to 1))).put("__type", "File")
        val done = mapOf("inSetup" to true, "verificationPhoto" to file, "photo" to file)
        // Each case removes one field from an in-setup user that has both photos and expects the
        // first step that asks for it, e.g. no gender leads to step 3 and no photo to step 6; with
        // nothing removed, Landing goes to Main.
        for ((fields, screen) in listOf(
                mapOf("email" to delete) to Registration1StepActivity::class.java,
                mapOf("gender" to delete) to Registration3StepActivity::class.java,
                mapOf("age" to delete) to Registration4StepActivity::class.java,
                mapOf("verificationPhoto" to delete) to Registration5StepActivity::class.java,
                mapOf("photo" to delete) to Registration6StepActivity::class.java,
                emptyMap<String, Any>() to MainActivity::class.java)) {
            Server.logIn(Server.newUser(done + fields))
            val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
            // The removed fields name the case in the assertion message.
            assertEquals(fields.toString(), screen.name, next(landing).component!!.className)
            // A local logout, so the next case logs in from scratch.
            ParseUser.logOut()
        }
        val finished = Server.newUser()
        Server.logIn(finished)
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        val main = next(landing)
        // Defaulting to true makes a missing extra fail the check, as well as a true one.
        assertEquals(false, main.getBooleanExtra("isFirst", true))

        Server.call("POST", "logout", JSONObject(), finished.getString("sessionToken"))
        val rejected = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // Once its stored session is refused, Landing shows the log-in and sign-up buttons instead
        // of moving on.
        waitFor { rejected.findViewById<Button>(R.id.buttonLogin).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, rejected.findViewById<Button>(R.id.buttonSignUp).visibility)
        assertNull(ParseUser.getCurrentUser())
    }

    @Test
    fun signUpByEmailRunsTheSixStepsToMain() {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        // Runs the main-looper tasks due within two seconds before the first tap.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        landing.findViewById<Button>(R.id.buttonSignUp).performClick()
        val step1 = open<Registration1StepActivity>(next(landing))
        // nanoTime makes the username and email new on every run.
        val name = "s" + System.nanoTime()
        step1.findViewById<EditText>(R.id.username).setText(name)
        step1.findViewById<EditText>(R.id.email).setText("$name@example.com")
        step1.findViewById<EditText>(R.id.password).setText("secret1")
        step1.findViewById<Button>(R.id.buttonSignUp).performClick()

        val step2 = open<Activity>(next(step1))
        assertEquals("Welcome, $name!", step2.findViewById<TextView>(R.id.tv_welcome).text.toString())
        step2.findViewById<Button>(R.id.buttonSignUp).performClick()

        val step3 = open<Activity>(next(step2))
        // Spinner item 1 is saved as Female, as checked against the stored user below.
        step3.findViewById<Spinner>(R.id.gender).setSelection(1)
        step3.findViewById<Button>(R.id.buttonSignUp).performClick()

        val step4 = open<Activity>(next(step3))
        step4.findViewById<View>(R.id.topSettings).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months start at 0, so 4 is May and the label reads May 20, 1990.
        picker.updateDate(1990, 4, 20)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { step4.findViewById<TextView>(R.id.age_value).text.toString() == "May 20, 1990" }
        step4.findViewById<Button>(R.id.buttonSignUp).performClick()

        val step5 = open<Registration5StepActivity>(next(step4))
        cropPhoto(step5)
        val step6 = open<Registration6StepActivity>(next(step5))
        cropPhoto(step6)
        val main = next(step6)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // The false default means only an explicit true extra passes.
        assertEquals(true, main.getBooleanExtra("isFirst", false))

        val id = ParseUser.getCurrentUser().objectId
        val saved = Server.call("GET", "users/$id")
        assertEquals(name, saved.getString("username"))
        assertEquals("$name@example.com", saved.getString("email"))
        assertEquals("Female", saved.getString("gender"))
        // Only a lower bound is asserted, since the age from a fixed birth date grows with the
        // current date.
        assertEquals(true, saved.getInt("age") >= 35)
        assertEquals(false, saved.getBoolean("inSetup"))
        assertEquals(false, saved.getBoolean("underReview"))
        // The field name is the assertion message, so a missing file says which one it is.
        for (file in listOf("verificationPhoto", "photo", "thumbnail")) assertEquals(file, "File", saved.getJSONObject(file).getString("__type"))
        assertEquals("GeoPoint", saved.getJSONObject("location").getString("__type"))
    }

    @Test
    fun signUpStepsRefuseEmptyUnpickedOrUnderageInput() {
        Server.logIn(Server.newUser(mapOf("inSetup" to true)))
        val step1 = Robolectric.buildActivity(Registration1StepActivity::class.java).setup().get()
        step1.findViewById<EditText>(R.id.username).setText("someone")
        step1.findViewById<EditText>(R.id.password).setText("secret1")
        step1.findViewById<Button>(R.id.buttonSignUp).performClick()
        // Only the empty email field is flagged; the filled username stays free of errors.
        assertEquals(step1.getString(R.string.error_field_required), step1.findViewById<EditText>(R.id.email).error)
        assertNull(step1.findViewById<EditText>(R.id.username).error)

        val step3 = Robolectric.buildActivity(Registration3StepActivity::class.java).setup().get()
        step3.findViewById<Button>(R.id.buttonSignUp).performClick()
        // With no gender picked, step 3 explains in a dialog instead of moving on.
        assertEquals(step3.getString(R.string.select_gender), dialogText())

        val step4 = Robolectric.buildActivity(Registration4StepActivity::class.java).setup().get()
        step4.findViewById<View>(R.id.topSettings).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // January 1 seventeen years back makes the user exactly 17 today, an age step 4 must
        // refuse with age_error.
        val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 17
        picker.updateDate(year, 0, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Only the year is matched, whatever format the label uses for day and month.
        waitFor { step4.findViewById<TextView>(R.id.age_value).text.endsWith("$year") }
        step4.findViewById<Button>(R.id.buttonSignUp).performClick()
        assertEquals(step4.getString(R.string.age_error), dialogText())
    }

    @Test
    fun aDeniedLocationIsExplainedOnceAndNotAskedForOnEachResume() {
        val step1 = Robolectric.buildActivity(Registration1StepActivity::class.java).setup()
        val pm = shadowOf(step1.get().packageManager)
        // Step 1 requests fine location as soon as it is set up.
        val asked = shadowOf(step1.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // Counts the dialogs shown so far; each later check expects exactly one more.
        val dialogs = ShadowDialog.getShownDialogs().size
        // the user's answer, as Activity hands it on once its request is over
        val deny = { r: ShadowActivity.PermissionsRequest ->
            Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(step1.get(), false)
            step1.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // With a rationale due, the denial must bring up one explanation dialog on resume.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        deny(asked)
        step1.pause().resume()
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        // OK asks again, and this time the user says "don't ask again"
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for OK's new permission request to replace the first one.
        waitFor(2) { shadowOf(step1.get()).lastRequestedPermission !== asked }
        val again = shadowOf(step1.get()).lastRequestedPermission
        // No rationale after a denial stands for don't ask again, so the next resume must show no
        // dialog and make no new request.
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false)
        deny(again)
        step1.pause().resume()
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size)
        assertSame(again, shadowOf(step1.get()).lastRequestedPermission)
    }

    /** Taps Landing's Facebook button; Facebook's sign-in screen hands back the result it would for this Facebook user. */
    private fun facebookLogIn(landing: LandingActivity, facebookId: String?) {
        landing.findViewById<View>(R.id.fb_login).performClick()
        val facebook = shadowOf(landing).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, facebook.intent.component!!.className)
        // A null id plays a user backing out: RESULT_CANCELED with no data.
        if (facebookId == null) return shadowOf(landing).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null)
        // The request the Facebook screen was started with, needed to build a matching result.
        val request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // Built with the constructor ParseFacebookUtils itself calls (Facebook SDK <= 4.37).
        val token = AccessToken::class.java.getConstructor(String::class.java, String::class.java, String::class.java, Collection::class.java,
                Collection::class.java, AccessTokenSource::class.java, Date::class.java, Date::class.java)
                .newInstance("token-$facebookId", landing.getString(R.string.facebook_app_id), facebookId, listOf("email"), null,
                        AccessTokenSource.WEB_VIEW, Date(System.currentTimeMillis() + 3600000), null)
        // createTokenResult is not public, so reflection reaches it; the token above expires
        // 3600000 ms, one hour, from now.
        val result = Class.forName("com.facebook.login.LoginClient\$Result").getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
                .apply { isAccessible = true }.invoke(null, request, token) as Parcelable
        // The result travels in the extras under the LoginFragment result key, with RESULT_OK.
        shadowOf(landing).receiveResult(facebook.intent, Activity.RESULT_OK, Intent().putExtras(Bundle().apply { putParcelable("com.facebook.LoginFragment:Result", result) }))
    }

    @Test
    fun facebookSendsANewUserThroughStep1AndAKnownOneToMain() {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        facebookLogIn(landing, null)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // A cancelled sign-in must leave Landing open.
        assertEquals(false, landing.isFinishing)

        // A new numeric id per run gives a Facebook user the server has not seen yet.
        val facebookId = "" + System.nanoTime()
        facebookLogIn(landing, facebookId)
        val step1 = open<Registration1StepActivity>(next(landing))
        // isFb marks step 1 as continuing a Facebook sign-up.
        assertEquals(true, step1.intent.getBooleanExtra("isFb", false))
        val id = ParseUser.getCurrentUser().objectId
        val name = "f" + System.nanoTime()
        step1.findViewById<EditText>(R.id.username).setText(name)
        step1.findViewById<EditText>(R.id.email).setText("$name@example.com")
        step1.findViewById<EditText>(R.id.password).setText("secret1")
        step1.findViewById<Button>(R.id.buttonSignUp).performClick()
        assertEquals(Registration2StepActivity::class.java.name, next(step1).component!!.className)
        // Step 1 must fill in the user that the Facebook sign-in created, not make another.
        assertEquals(id, ParseUser.getCurrentUser().objectId)
        val saved = Server.call("GET", "users/$id")
        assertEquals(name, saved.getString("username"))
        assertEquals("$name@example.com", saved.getString("email"))

        ParseUser.logOut()
        val again = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        facebookLogIn(again, facebookId)
        // After a local logout, the same Facebook id must reach Main as that existing user.
        assertEquals(MainActivity::class.java.name, next(again).component!!.className)
        assertEquals(id, BelrotiaApplication.currentUser.objectId)
    }

    private fun logInAs(login: Activity, username: String, password: String) {
        login.findViewById<EditText>(R.id.username).setText(username)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.buttonLogin).performClick()
    }

    @Test
    fun logInFromLandingGoesToMain() {
        val user = Server.newUser()
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        landing.findViewById<Button>(R.id.buttonLogin).performClick()
        val login = open<LoginActivity>(next(landing))
        // secret1 is the password the test expects users from Server.newUser to carry.
        logInAs(login, user.getString("username"), "secret1")
        val main = next(login)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // A true default makes a missing extra fail too.
        assertEquals(false, main.getBooleanExtra("isFirst", true))
        assertEquals(user.getString("objectId"), BelrotiaApplication.currentUser.objectId)
    }

    @Test
    fun logInRefusesEmptyOrWrongAndHandlesDeactivatedAndBannedAccounts() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // An empty username is refused at once, with no waiting, using the invalid-email message.
        logInAs(login, "", "secret1")
        assertEquals(login.getString(R.string.error_email_invalid), dialogText())

        val user = Server.newUser()
        val name = user.getString("username")
        logInAs(login, name, "wrong")
        // A wrong password shows the server's error text.
        waitFor { dialogText() == "Invalid username/password." }

        // Changing state directly on the server sets up the banned case.
        Server.call("PUT", "users/" + user.getString("objectId"), JSONObject(mapOf("state" to "banned")))
        logInAs(login, name, "secret1")
        waitFor { dialogText() == "This account has been banned." }
        // A banned account must leave no one logged in.
        assertNull(ParseUser.getCurrentUser())

        Server.call("PUT", "users/" + user.getString("objectId"), JSONObject(mapOf("state" to "deactivated")))
        logInAs(login, name, "secret1")
        waitFor { dialogText()?.contains("deactivated") == true }
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the deactivated-account dialog logs in, goes to Main and sets the account
        // back to active.
        assertEquals(MainActivity::class.java.name, next(login).component!!.className)
        assertEquals("active", Server.call("GET", "users/" + user.getString("objectId")).getString("state"))
    }

    @Test
    fun resetPasswordFromLogInMailsTheLink() {
        val user = Server.newUser()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.forgotPassword).performClick()
        val reset = open<ResetPassActivity>(next(login))
        reset.findViewById<Button>(R.id.reset_button).performClick()
        // An empty address is refused at once with the invalid-email message.
        assertEquals(reset.getString(R.string.error_email_invalid), dialogText())

        val email = user.getString("username") + "@example.com"
        reset.findViewById<EditText>(R.id.username).setText(email)
        reset.findViewById<Button>(R.id.reset_button).performClick()
        waitFor { dialogText() == reset.getString(R.string.check_your_email) }
        // The stub server drops each sent mail into this folder as a file ending in
        // -<address>.txt.
        val mails = File("stubs/server/.data/mail")
        waitFor { mails.listFiles()?.any { it.name.endsWith("-$email.txt") } == true }
        // The reset mail must mention request_password_reset.
        assertEquals(true, mails.listFiles()!!.first { it.name.endsWith("-$email.txt") }.readText().contains("request_password_reset"))
    }

    @Test
    fun resubmittedSelfieFromMainFinishesSetup() {
        val file = Server.call("POST", "files/old.jpg", JSONObject(mapOf("a" to 1))).put("__type", "File")
        // In setup but with every photo already set, this user makes Main offer a selfie
        // resubmission.
        val user = Server.newUser(mapOf("inSetup" to true, "verificationPhoto" to file, "photo" to file, "thumbnail" to file))
        Server.logIn(user)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.yesButton) != null }
        val resubmit = ShadowDialog.getLatestDialog()
        resubmit.findViewById<View>(R.id.yesButton).performClick()
        // A null decor-view parent shows that the yes tap removed the dialog's window.
        assertNull(resubmit.window!!.decorView.parent)
        val selfie = next(main)
        // isResubmit tells step 5 that it is redoing the selfie.
        assertEquals(true, selfie.getBooleanExtra("isResubmit", false))
        // finishing the step offline still reaches the main screen
        val offlineStep = open<Registration5StepActivity>(selfie)
        offline {
            // goToNext is called directly, with no photo taken and the server unreachable, and
            // must still lead to Main.
            offlineStep.goToNext()
            assertEquals(MainActivity::class.java.name, next(offlineStep).component!!.className)
        }
        // A second step 5 from the same intent, back online, shows the resubmit prompt.
        val step5 = open<Registration5StepActivity>(selfie)
        assertEquals(step5.getString(R.string.selfie_prompt_resubmit), step5.findViewById<TextView>(R.id.titlePrompt).text.toString())
        cropPhoto(step5)
        assertEquals(MainActivity::class.java.name, next(step5).component!!.className)
        val saved = Server.call("GET", "users/" + user.getString("objectId"))
        assertEquals(false, saved.getBoolean("inSetup"))
        // The saved verification photo must be a new file, not the old one.
        assertEquals(false, saved.getJSONObject("verificationPhoto").getString("name") == file.getString("name"))
    }
}
