/*
 * Robolectric tests for the profile editing, photo and deactivation screens, run against a live
 * Parse server through the Server helper. Each test makes a fresh user with Server.newUser and
 * logs in. It then builds the screen with Robolectric and drives its views by click. It waits with
 * waitFor for the asynchronous work to land, and most tests finish by reading the user back from
 * the server. crop answers the screen's cropper request with a real JPEG file, so uploads carry
 * real image bytes. isJpeg then checks the stored file by its first two bytes.
 */
package com.belrotia.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.belrotia.android.view.activity.EditProfileActivity
import com.belrotia.android.view.activity.EditProfilePhotoActivity
import com.belrotia.android.view.activity.LandingActivity
import com.belrotia.android.view.activity.NewProfileActivity
import com.belrotia.android.view.activity.ThreadActivity
import com.parse.ParseUser
import com.theartofdev.edmodo.cropper.CropImage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO

class EditProfileTest : AppTest() {
    /** Hands the cropper's answer back to the screen: a real JPEG file, as the cropper writes it. */
    private fun crop(screen: Activity, width: Int, height: Int) {
        // The file is removed when the JVM exits. ImageIO fills it with a blank RGB image of the
        // requested size, so the screen uploads a decodable JPEG.
        val file = File.createTempFile("crop", ".jpg").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file)
        // Takes the pending start-for-result request off the screen. The class-name check proves
        // the click really launched the cropper before an answer is faked for it.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.theartofdev.edmodo.cropper.CropImageActivity", request.intent.component!!.className)
        // Replies to that exact request intent with RESULT_OK and a file Uri, the shape of answer
        // the screen reads the cropped image from.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Whether the server holds a JPEG behind the file field. */
    private fun isJpeg(file: JSONObject) = URL(file.getString("url")).readBytes().let { it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() }

    /**
     * Reads the user fresh from the server, so the assertions see what was saved, not the app's
     * cached copy.
     */
    private fun user(me: JSONObject) = Server.call("GET", "users/" + me.getString("objectId"))

    @Test
    fun editLoadsTheUserAndSavesFieldsWithANewPhoto() {
        // No age is passed here, yet the age spinner is expected to read "30". The second test
        // likewise finds age 30 on the server after a save that never touched it.
        val me = Server.newUser(mapOf("intro" to "Old intro", "height" to 175, "status" to "Single", "tribe" to "Geek"))
        Server.logIn(me)
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        assertEquals("30", edit.findViewById<Spinner>(R.id.edit_profile_age).selectedItem)
        assertEquals("175", edit.findViewById<Spinner>(R.id.edit_profile_height).selectedItem)
        assertEquals("Single", edit.findViewById<Spinner>(R.id.edit_profile_status).selectedItem)
        assertEquals("Geek", edit.findViewById<Spinner>(R.id.edit_profile_tribe).selectedItem)
        assertEquals("Old intro", edit.findViewById<TextView>(R.id.edit_profile_intro_field).text.toString())
        edit.findViewById<TextView>(R.id.edit_profile_intro_field).text = "New intro"
        // Position 41 must save as 181, which puts "140" at position 0 of the height list (181 −
        // 41).
        edit.findViewById<Spinner>(R.id.edit_profile_height).setSelection(41)
        edit.findViewById<View>(R.id.profilePic).performClick()
        crop(edit, 640, 640)
        // Save must wait until the cropped photo has been uploaded and recorded in the screen's
        // fields. Otherwise the save would go out without it.
        waitFor { edit.fields["photo"] != null }
        edit.findViewById<View>(R.id.buttonSave).performClick()
        // The screen finishes itself only once the save has succeeded.
        waitFor { edit.isFinishing }
        val saved = user(me)
        assertEquals("New intro", saved.getString("intro"))
        assertEquals(181, saved.getInt("height"))
        assertEquals("Single", saved.getString("status"))
        // A single photo choice has to produce both a thumbnail and a photo file, and each must be
        // a JPEG.
        assertEquals(true, isJpeg(saved.getJSONObject("thumbnail")) && isJpeg(saved.getJSONObject("photo")))
        // The app's in-memory current user has to pick up the saved intro too.
        assertEquals("New intro", BelrotiaApplication.currentUser.getString("intro"))
    }

    @Test
    fun aFailedCropKeepsThePhotoAndSaveSendsOnlyTheFields() {
        val me = Server.newUser()
        Server.logIn(me)
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        edit.findViewById<View>(R.id.profilePic).performClick()
        val request = shadowOf(edit).nextStartedActivityForResult
        // The cropper reports failure through this result code, with the exception in the
        // "cropError" extra. The toast text is "Cropping failed: " followed by the exception's
        // toString().
        shadowOf(edit).receiveResult(request.intent, CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra("cropError", java.io.IOException("Cannot read the image")))
        assertEquals("Cropping failed: java.io.IOException: Cannot read the image", ShadowToast.getTextOfLatestToast())
        // The gender is chosen by its label, so the test does not depend on where "Female" sits in
        // the array.
        edit.findViewById<Spinner>(R.id.edit_profile_gender).setSelection(edit.resources.getStringArray(R.array.choices_gender).indexOf("Female"))
        edit.findViewById<View>(R.id.buttonSave).performClick()
        waitFor { edit.isFinishing }
        val saved = user(me)
        assertEquals("Female", saved.getString("gender"))
        // Age and thumbnail are untouched by this save: age keeps the user's stored 30, and the
        // failed crop left no photo to send.
        assertEquals(30, saved.getInt("age"))
        assertFalse(saved.has("thumbnail"))
    }

    @Test
    fun aSaveWithoutAnAgeThatTheServerRefusesLeavesTheFormToTryAgain() {
        // A Parse "Delete" operation removes the age field, so the age spinner starts with nothing
        // selected.
        val me = Server.newUser(mapOf("age" to JSONObject(mapOf("__op" to "Delete"))))
        Server.logIn(me)
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        assertNull(edit.findViewById<Spinner>(R.id.edit_profile_age).selectedItem)
        // Ending the session on the server makes the app's token invalid, so the coming save is
        // refused.
        Server.call("POST", "logout", JSONObject(), me.getString("sessionToken"))
        edit.findViewById<View>(R.id.buttonSave).performClick()
        // After the failure the screen hides its progress view and shows the form again.
        waitFor { edit.findViewById<View>(R.id.edit_profile_progress).visibility == View.GONE && edit.findViewById<View>(R.id.edit_profile_form).visibility == View.VISIBLE }
        // Still open, so the user can try again.
        assertFalse(edit.isFinishing)
    }

    @Test
    fun aUserStillInSetupIsSentFromEachProfileAndChatScreenToResubmitTheSelfie() {
        // A user flagged inSetup should be sent back to resubmit the selfie from every screen
        // tried below.
        val me = Server.newUser(mapOf("inSetup" to true))
        Server.logIn(me)
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The helper only starts an activity. Its intent is caught with nextStartedActivity and
        // reused to open each profile screen.
        NewProfileActivity.startActivity(list, me.getString("objectId"), View(list), "")
        val own = shadowOf(list).nextStartedActivity
        // The chat screen needs the user's id and name in its own extras.
        val chat = Intent().putExtra(ThreadActivity.EXTRA_USER_ID, me.getString("objectId")).putExtra(ThreadActivity.EXTRA_USER_NAME, me.getString("username"))
        for ((screen, intent) in listOf(EditProfileActivity::class.java to own, EditProfilePhotoActivity::class.java to own, NewProfileActivity::class.java to own, ThreadActivity::class.java to chat)) {
            // ShadowDialog keeps every dialog shown during the test. Counting first lets the wait
            // notice the new dialog from this screen rather than one from an earlier loop pass.
            val before = ShadowDialog.getShownDialogs().size
            val shown = Robolectric.buildActivity(screen, intent).setup().get()
            waitFor { ShadowDialog.getShownDialogs().size > before }
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<View>(R.id.yesButton).performClick()
            // A null decor view parent means the dialog was removed from the window, not just
            // hidden.
            assertNull(dialog.window!!.decorView.parent)
            // The yes button must start the next screen with isResubmit set, on each of the four
            // screens.
            assertEquals(true, shadowOf(shown).nextStartedActivity.getBooleanExtra("isResubmit", false))
        }
    }

    @Test
    fun deactivatingWithAReasonLogsOutToLanding() {
        val me = Server.newUser()
        Server.logIn(me)
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        edit.findViewById<View>(R.id.deactivateAccountButton).performClick()
        // The first dialog asks for confirmation. Its yes button closes it and opens a second
        // dialog asking for a reason.
        val sure = ShadowDialog.getLatestDialog()
        sure.findViewById<View>(R.id.yesButton).performClick()
        assertNull(sure.window!!.decorView.parent)
        val reason = ShadowDialog.getLatestDialog()
        // The reason dialog's title is the sorry_remove string formatted with the user's name.
        assertEquals(edit.getString(R.string.sorry_remove, me.getString("username")), reason.findViewById<TextView>(R.id.title).text.toString())
        reason.findViewById<TextView>(R.id.reason).text = "Met someone"
        reason.findViewById<View>(R.id.okButton).performClick()
        var next: Intent? = null
        // nextStartedActivity hands each intent out once, so it is caught into next inside the
        // wait rather than read again afterwards.
        waitFor { shadowOf(edit).nextStartedActivity?.also { next = it } != null }
        assertEquals(LandingActivity::class.java.name, next!!.component!!.className)
        // No current Parse user means the app logged out before going to the landing screen.
        assertNull(ParseUser.getCurrentUser())
        val saved = user(me)
        assertEquals("deactivated", saved.getString("state"))
        assertEquals("Met someone", saved.getString("deactivationReason"))
    }

    /**
     * Counts the user's photos on the server, giving 0 while the photos field does not exist.
     */
    private fun photos(me: JSONObject) = user(me).optJSONArray("photos")?.length() ?: 0

    @Test
    fun photosAreAddedThroughTheCropperAndRemovedByTap() {
        val me = Server.newUser()
        Server.logIn(me)
        val screen = Robolectric.buildActivity(EditProfilePhotoActivity::class.java).setup().get()
        var grid = screen.findViewById<RecyclerView>(R.id.rvPhotos)
        // A new user starts with an empty grid.
        assertEquals(0, grid.adapter!!.itemCount)
        screen.findViewById<View>(R.id.imgAddPhoto).performClick()
        crop(screen, 400, 600)
        // Waiting for the first upload before the second click keeps the two crops from racing
        // each other.
        waitFor { photos(me) == 1 }
        screen.findViewById<View>(R.id.imgAddPhoto).performClick()
        crop(screen, 400, 600)
        // the screen has taken in the server's answer
        waitFor { photos(me) == 2 && (BelrotiaApplication.currentUser.get("photos") as List<*>).size == 2 }
        assertEquals(2, grid.adapter!!.itemCount)
        // The second photo's file name is kept to check which one survives the removal.
        val second = user(me).getJSONArray("photos").getJSONObject(1).getString("name")
        // coming back later, the screen lists what the server holds
        val again = Robolectric.buildActivity(EditProfilePhotoActivity::class.java).setup().get()
        grid = again.findViewById(R.id.rvPhotos)
        // A fresh screen loads its photos asynchronously, so the test waits for both rows to be
        // laid out before tapping one.
        waitFor { grid.childCount == 2 }
        // Tapping the first row removes that photo from the server and from the grid.
        grid.getChildAt(0).performClick()
        waitFor { photos(me) == 1 }
        assertEquals(1, grid.adapter!!.itemCount)
        // The former second photo is now the only one, so the tap removed the right entry.
        assertEquals(second, user(me).getJSONArray("photos").getJSONObject(0).getString("name"))
        assertEquals(true, isJpeg(user(me).getJSONArray("photos").getJSONObject(0)))
    }
}
