/*
 * Drives the settings, main, chat and profile screens under Robolectric against the test server.
 * It checks how a free user meets the premium offer, the banners and the interstitial, and that a
 * premium user meets none of them. Each test logs in a user made on the server and builds screens
 * through small helpers. It then checks views, the latest dialog and the premium flag read back
 * from the server. The chat and profile helpers build the intents the app's lists would send, and
 * fixed pauses give background work time to finish before an absence is asserted.
 */
package com.belrotia.android

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belrotia.android.view.activity.MainActivity
import com.belrotia.android.view.activity.NewProfileActivity
import com.belrotia.android.view.activity.SettingsActivity
import com.belrotia.android.view.activity.ThreadActivity
import me.relex.circleindicator.CircleIndicator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.solovyev.android.checkout.Billing
import org.solovyev.android.checkout.Purchase

class PremiumAdsTest : AppTest() {
    /**
     * Marks all three coach-mark overlays as seen so they don't cover the screens; it is given to
     * the users the tests log in as.
     */
    private val seen = mapOf("hasSeenMainCoachmarks" to true, "hasSeenChatCoachmarks" to true, "hasSeenProfileCoachmarks" to true)

    /**
     * True if the view is visible and is either a TextView with exactly this text or a ViewGroup
     * with such a descendant. The recursion only passes through visible groups, so every view from
     * here down to the match must be visible.
     */
    private fun shows(view: View, text: String): Boolean = view.visibility == View.VISIBLE &&
        ((view is TextView && view.text.toString() == text) || (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) }))

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The chat as the conversation list opens it. */
    private fun thread(other: JSONObject) = Robolectric.buildActivity(ThreadActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ThreadActivity::class.java)
            .putExtra(ThreadActivity.EXTRA_USER_ID, other.getString("objectId"))
            .putExtra(ThreadActivity.EXTRA_USER_NAME, other.getString("username"))).setup().get()

    /** The profile as a list row opens it (NewProfileActivity.startActivity), once it has loaded. */
    private fun profile(other: JSONObject): NewProfileActivity {
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        NewProfileActivity.startActivity(list, other.getString("objectId"), View(list), "")
        // Builds the profile from the intent the blank activity recorded as started, so it gets
        // the same extras a list row would send.
        val profile = Robolectric.buildActivity(NewProfileActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        // The name field showing the username is taken as the sign that the profile has loaded.
        waitFor { profile.findViewById<TextView>(R.id.name).text.toString() == other.getString("username") }
        return profile
    }

    /** The premium offer (dialog_premium) if it is the dialog on screen. */
    private fun offer(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(R.id.view_pager) != null }

    /**
     * Waits a fixed time, then looks for a visible "Ad" placeholder under the given banner view;
     * the chat screen's banner has its own id.
     */
    private fun banner(activity: Activity, id: Int = R.id.adView): Boolean {
        // The condition never holds, so this only lets time pass, and runCatching swallows
        // whatever waitFor does when it gives up.
        runCatching { waitFor(1) { false } }
        return shows(activity.findViewById(id), "Ad")
    }

    @Test
    fun upgradeOpensTheOfferAndTheUnpaidPurchaseUnlocksNothing() {
        val user = Server.newUser(seen)
        Server.logIn(user)
        val settings = settings()
        val upgrade = settings.findViewById<View>(R.id.upgradePremiumButton)
        assertEquals(View.VISIBLE, upgrade.visibility)
        upgrade.performClick()
        // Non-null only if the tap put the dialog holding a view pager on screen.
        val dialog = offer()!!
        // The offer has four pages, and the indicator draws one child per page.
        assertEquals(4, dialog.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertEquals(4, dialog.findViewById<CircleIndicator>(R.id.circle_indicator).childCount)
        dialog.findViewById<View>(R.id.termsButton).performClick()
        // The terms button hands off to another activity with the terms address as its data rather
        // than showing the terms in the dialog.
        assertEquals("http://app.example/terms/", shadowOf(settings).nextStartedActivity.dataString)

        dialog.findViewById<View>(R.id.upgradeButton).performClick()
        // Tapping upgrade closes the offer at once. With no store answer nothing is bought, so
        // after the pause ads still load, the server flag stays false and the upgrade button
        // remains.
        assertFalse(dialog.isShowing)
        runCatching { waitFor(2) { false } }
        assertTrue(BelrotiaApplication.instance.loadAd())
        assertFalse(Server.call("GET", "users/" + user.getString("objectId")).getBoolean("premium"))
        assertEquals(View.VISIBLE, upgrade.visibility)
    }

    @Test
    fun theNearbyLockAndTheChatVideoGateOpenTheOffer() {
        val other = Server.newUser()
        Server.logIn(Server.newUser(seen))
        val main = main()
        // The main screen's upgrade button only exists once its content has loaded, so the test
        // waits for it.
        waitFor { main.findViewById<View>(R.id.btnUpgrade) != null }
        main.findViewById<View>(R.id.btnUpgrade).performClick()
        waitFor { offer() != null }
        offer()!!.dismiss()

        // For a free user, tapping the video button in a chat opens the same four-page offer.
        thread(other).findViewById<View>(R.id.sendVideo).performClick()
        assertEquals(4, offer()!!.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
    }

    @Test
    fun aPaidPurchaseGoesToUpgradePremiumWhichRefusesItAndTheUserStaysFree() {
        val user = Server.newUser(seen)
        Server.logIn(user)
        val settings = settings()
        // the store can't be had: a paid purchase as Checkout hands it to the app's purchase listener
        val purchase = Purchase::class.java.getDeclaredConstructor(String::class.java, String::class.java).apply { isAccessible = true }
            .newInstance(JSONObject(mapOf("productId" to "premium_subscription_11_95", "orderId" to "GPA.1", "purchaseToken" to "token1", "purchaseState" to 0, "purchaseTime" to 1L, "packageName" to "com.belrotia.android")).toString(), "")
        // Calls the settings screen's purchase listener directly, as a successful store purchase
        // would. The server can't verify the purchase, so the screen reports that and stays open
        // while the user stays free.
        settings.PurchaseListener().onSuccess(purchase)
        waitFor { shows(settings.window.decorView, "The purchase could not be verified with the store") }
        assertTrue(BelrotiaApplication.instance.loadAd())
        assertFalse(settings.isFinishing)
        assertFalse(Server.call("GET", "users/" + user.getString("objectId")).getBoolean("premium"))
    }

    @Test
    fun aBillingScreenClosedWithoutAnAnswerReachesCheckout() {
        Server.logIn(Server.newUser(seen))
        // Hands a canceled result with no data and the request code shown to the main screen and
        // to a loaded profile; the test passes as long as neither screen throws.
        for (screen in listOf(main(), profile(Server.newUser())))
            shadowOf(screen).callOnActivityResult(0xCAFE, Activity.RESULT_CANCELED, null)
    }

    @Test
    fun aClosedProfileLetsGoOfTheBilling() {
        Server.logIn(Server.newUser(seen))
        // Reads Billing's private count of open checkouts by reflection; opening and fully
        // destroying a profile must leave the count where it was.
        val checkouts = Billing::class.java.getDeclaredField("mCheckoutCount").apply { isAccessible = true }
        val before = checkouts.getInt(BelrotiaApplication.instance.billing)
        val list = Robolectric.buildActivity(Activity::class.java).setup().get()
        NewProfileActivity.startActivity(list, Server.newUser().getString("objectId"), View(list), "")
        // Runs the profile through its whole lifecycle without waiting for it to load.
        Robolectric.buildActivity(NewProfileActivity::class.java, shadowOf(list).nextStartedActivity).setup().pause().stop().destroy()
        assertEquals(before, checkouts.getInt(BelrotiaApplication.instance.billing))
    }

    @Test
    fun aFreeUserSeesTheBannerPlaceholderOnEachScreen() {
        val other = Server.newUser()
        Server.logIn(Server.newUser(seen))
        // Each screen a free user can reach carries the placeholder; the chat is checked under its
        // own banner id.
        assertTrue(banner(main()))
        assertTrue(banner(settings()))
        assertTrue(banner(thread(other), R.id.adViewThread))
        assertTrue(banner(profile(other)))
    }

    @Test
    fun theInterstitialShowsAfterFiveCountedProfileVisitsAndTheCountStartsAgain() {
        val other = Server.newUser()
        Server.logIn(Server.newUser(seen))
        // Remembers the dialog on screen before the visits, so a new one can be detected by
        // identity.
        val before = ShadowDialog.getLatestDialog()
        // Example: five visits leave the counter at 5 with no new dialog. The sixth visit shows
        // the interstitial and resets the counter to 0. One more visit brings it to 1 and leaves
        // the same dialog latest.
        repeat(5) { profile(other) }
        runCatching { waitFor(1) { false } }
        assertSame(before, ShadowDialog.getLatestDialog())
        assertEquals(5, BelrotiaApplication.instance.adsClickItem)

        profile(other)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val ad = ShadowDialog.getLatestDialog()
        // The interstitial's window carries the same "Ad" placeholder text as the banners.
        assertTrue(shows(ad.window!!.decorView, "Ad"))
        assertEquals(0, BelrotiaApplication.instance.adsClickItem)
        ad.dismiss()
        profile(other)
        runCatching { waitFor(1) { false } }
        assertSame(ad, ShadowDialog.getLatestDialog())
        assertEquals(1, BelrotiaApplication.instance.adsClickItem)
    }

    @Test
    fun aPremiumUserSeesNoAdsAndNoOffers() {
        val other = Server.newUser()
        val user = Server.newUser(seen)
        // The flag is set on the server before logging in, so the app sees the user as premium
        // from the start.
        Server.call("PUT", "users/" + user.getString("objectId"), JSONObject(mapOf("premium" to true)))
        Server.logIn(user)
        // loadAd returns false for a premium user, and every screen below must then show neither a
        // banner nor an offer.
        assertFalse(BelrotiaApplication.instance.loadAd())
        assertFalse(banner(main()))
        val settings = settings()
        assertFalse(banner(settings))
        assertEquals(View.GONE, settings.findViewById<View>(R.id.upgradePremiumButton).visibility)
        val chat = thread(other)
        assertFalse(banner(chat, R.id.adViewThread))
        // Unlike for a free user, the video button opens no offer here.
        chat.findViewById<View>(R.id.sendVideo).performClick()
        assertTrue(offer() == null)
        assertFalse(banner(profile(other)))
        // Visiting a profile as a premium user leaves the interstitial counter untouched.
        assertEquals(0, BelrotiaApplication.instance.adsClickItem)
    }
}
