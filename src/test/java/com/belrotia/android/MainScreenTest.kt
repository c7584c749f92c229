/*
 * Robolectric tests for the main screen and its nearby, favorites and messages pages, run against
 * the local Parse server. Users are made through the Server helper, or in bulk over REST with the
 * master key through post and batch. Each test class instance picks its own random spot, so nearby
 * ordering is decided by the users a test places around it. start logs the user in and builds
 * MainActivity. Between create and start it can grant the location permission and set the device's
 * last known location. It then waits for the pager's three fragments, and the controllers it makes
 * are destroyed after each test. The remaining helpers read list rows by their text, drain started
 * intents, and drive range bars and dialogs the way touches and clicks would.
 */
package com.belrotia.android

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.belrotia.android.util.range_seekbar.SeekBarRangedView
import com.belrotia.android.view.activity.MainActivity
import com.belrotia.android.view.activity.NewProfileActivity
import com.belrotia.android.view.activity.ProfileViewsActivity
import com.belrotia.android.view.activity.SettingsActivity
import com.belrotia.android.view.activity.ThreadActivity
import com.belrotia.android.view.adapter.ConvoAdapter
import com.belrotia.android.view.adapter.NearbyUserAdapter
import com.belrotia.android.view.adapter.ProfileViewsAdapter
import com.belrotia.android.view.adapter.WinkAdapter
import com.belrotia.android.view.fragment.BaseFragment
import com.belrotia.android.view.fragment.FavoritesFragment
import com.belrotia.android.view.fragment.MessagesFragment
import com.belrotia.android.view.fragment.NearbyFragment
import com.parse.ParseFile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import smartdevelop.ir.eram.showcaseviewlib.GuideView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.random.Random

class MainScreenTest : AppTest() {
    /**
     * Looked up on each use, because Robolectric sets up a new application for every test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** A spot of the test's own, far from other tests' users, so the nearest users are this test's. */
    private val lat = Random.nextDouble(-50.0, 50.0)
    /**
     * JUnit makes a new instance per test, so every test gets a new random spot from these ranges.
     */
    private val lng = Random.nextDouble(-170.0, 170.0)

    private fun name(user: JSONObject) = user.getString("username")

    private fun id(user: JSONObject) = user.getString("objectId")

    private fun onServer(user: JSONObject) = Server.call("GET", "users/" + id(user))

    /** The device's last known location. */
    private fun useDevice(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
        LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() })

    private val screens = mutableListOf<ActivityController<MainActivity>>()

    /** Ends the screens, so that their receivers don't hear later tests' broadcasts. */
    @After
    fun endScreens() = screens.forEach { runCatching { it.pause().stop().destroy() } }

    /** The main screen as a signed-in user reaches it; with a device location the permission is granted. */
    private fun start(user: JSONObject, at: Pair<Double, Double>? = null, intent: Intent? = null): ActivityController<MainActivity> {
        // Logged in before the activity exists, so its onCreate already sees the current user.
        Server.logIn(user)
        // Only created at this point. The permission and device location are set before start and
        // resume, which is where the screen reads them.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).create().also { screens += it }
        if (at != null) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            useDevice(at.first, at.second)
        }
        // postCreate and visible are needed for the pager and fragments to attach and lay out.
        main.start().postCreate(null).resume().visible()
        // Three BaseFragment pages mean every tab's page has been added.
        waitFor { main.get().supportFragmentManager.fragments.count { it is BaseFragment } == 3 }
        return main
    }

    /**
     * Throws NoSuchElementException if no page of that type is attached.
     */
    private inline fun <reified T> MainActivity.page(): T = supportFragmentManager.fragments.filterIsInstance<T>().first()

    /**
     * The click goes to the custom view's parent, the tab's own view, which is what switches the
     * pager.
     */
    private fun MainActivity.tab(index: Int) = (findViewById<TabLayout>(R.id.pagerTabs).getTabAt(index)!!.customView!!.parent as View).performClick()

    private fun NearbyFragment.find(id: Int) = view!!.findViewById<View>(id)

    /** The rows of a list in list order, the live row left out. */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }
        .filter { it.findViewById<View>(R.id.rv_live) == null }.sortedBy { list.getChildAdapterPosition(it) }

    /** The user names a list shows, in list order. */
    private fun names(list: RecyclerView) = rows(list)
        .mapNotNull { row -> listOf(R.id.profileName, R.id.convoUser, R.id.winkText).mapNotNull { row.findViewById<TextView?>(it) }.firstOrNull()?.text?.toString() }

    /**
     * Throws if no row shows the text anywhere in its view tree.
     */
    private fun row(list: RecyclerView, text: String) = rows(list).first { shows(it, text) }

    /**
     * Searches the view and all its descendants for a TextView whose text equals the given text
     * exactly.
     */
    private fun shows(view: View, text: String): Boolean = (view is TextView && view.text.toString() == text) ||
        (view is ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })

    /** The screens the app opened since the last look (the system's permission prompt left out). */
    private fun started(main: MainActivity, screen: Class<*>?): Intent? {
        // generateSequence keeps taking started intents until none are left, so each call empties
        // the queue. Only intents inside the app's package count, which drops the system
        // permission prompt.
        val next = generateSequence { shadowOf(main).nextStartedActivity }.filter { it.component?.packageName == main.packageName }.toList()
        // Exactly one matching screen must have started. With a null screen this asserts that
        // nothing started.
        assertEquals(listOfNotNull(screen?.name), next.map { it.component!!.className })
        // Returns the single intent that was started, or null when nothing was.
        return next.firstOrNull()
    }

    /**
     * Picks the most recent dialog still on screen that contains the view, telling apart dialogs
     * that stay in ShadowDialog's list after closing.
     */
    private fun dialogWith(id: Int): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    /**
     * Guide views are added straight to the window's decor view, so the last such child is the
     * step now showing.
     */
    private fun guide(main: MainActivity) = (main.window.decorView as ViewGroup).let { d -> (0 until d.childCount).map { d.getChildAt(it) } }
        .filterIsInstance<GuideView>().lastOrNull()

    /** A pull on the grid, as SwipeRefreshLayout reports it once the spinner is let go. */
    private fun pull(holder: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(holder) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Drags a thumb of a range bar (min..max as its layout sets them) from one value to another. */
    private fun drag(bar: SeekBarRangedView, min: Int, max: Int, from: Int, to: Int) {
        // r is taken as 10 dp in pixels, the inset of a thumb's centre from each end of the track.
        val r = 10 * bar.resources.displayMetrics.density
        // Maps a value linearly onto the track between the insets. With min 18 and max 70, value
        // 44 lands at paddingLeft + r + 0.5 × (usable width − 2r).
        fun x(v: Int) = bar.paddingLeft + r + (v - min).toFloat() / (max - min) * (bar.width - bar.paddingLeft - bar.paddingRight - 2 * r)
        // Each drag is down at the start value, then a move and an up at the target, which is what
        // moves a thumb and commits the new value.
        for ((action, v) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
            // The touches run along the bar's vertical middle, and the zero times are the same for
            // every event.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x(v), bar.height / 2f, 0))
    }

    /** Opens the filter dialog and sets the age and height ranges (and any spinner choices), not yet searching. */
    private fun filter(nearby: NearbyFragment, age: IntRange, height: IntRange, choices: Map<Int, String> = emptyMap()): Dialog {
        // The search button opens the filter dialog, found below by its age bar.
        nearby.find(R.id.screenSearch).performClick()
        val dialog = dialogWith(R.id.sAge)!!
        val sAge = dialog.findViewById<SeekBarRangedView>(R.id.sAge)
        val sHeight = dialog.findViewById<SeekBarRangedView>(R.id.sHeight)
        // Before layout the bars have width 0, and every x position computed by drag would
        // collapse onto the padding.
        waitFor { sAge.width > 0 && sHeight.width > 0 }
        // The lower thumb starts at the bar's minimum and the upper at its maximum, so each drag
        // begins from where that thumb rests.
        drag(sAge, 18, 70, 18, age.first)
        drag(sAge, 18, 70, 70, age.last)
        drag(sHeight, 140, 220, 140, height.first)
        drag(sHeight, 140, 220, 220, height.last)
        // Spinner items are matched by label. first() throws if the value is not among the
        // choices.
        for ((spinner, value) in choices) dialog.findViewById<Spinner>(spinner).let { s ->
            s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it).toString() == value })
        }
        return dialog
    }

    /** A POST to the server with the master key; returns the answer. */
    private fun post(path: String, type: String, body: (OutputStream) -> Unit): String {
        // Goes straight to the local Parse server, skipping the app's client.
        val c = URL("http://127.0.0.1:1337/parse/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("X-Parse-Application-Id", "belrotia")
        // The master key lets these requests create, change and delete users other than the one
        // logged in.
        c.setRequestProperty("X-Parse-Master-Key", "belrotia-master")
        c.setRequestProperty("Content-Type", type)
        c.doOutput = true
        c.outputStream.use(body)
        // HttpURLConnection throws on an error status when the stream is opened, so a refused
        // request fails the test here.
        return c.inputStream.bufferedReader().readText()
    }

    /** A photo on the server, as a user's thumbnail holds it. */
    private fun file() = JSONObject(post("files/t.jpg", "image/jpeg") { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }).put("__type", "File")

    /** Runs REST requests in one batch. */
    private fun batch(requests: List<Map<String, Any>>) =
        JSONArray(post("batch", "application/json") { it.write(JSONObject(mapOf("requests" to requests)).toString().toByteArray()) })

    @Test
    fun aRecycledRowShowsOnlyWhatItsOwnEntryHoldsAndTheLiveRowNeedsNoNearbyUsers() {
        // A logged-in user is needed for the ParseFile save below.
        Server.logIn(Server.newUser())
        val thumb = ParseFile("t.jpg", ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()).apply { save() }
        // A bare list with a two-column grid layout, acting only as the parent the adapters
        // inflate rows into.
        val list = RecyclerView(Robolectric.buildActivity(Activity::class.java).setup().get()).apply { layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL) }
        // One entry has a thumbnail and one has none, so binding them in turn shows whether a
        // reused row keeps a stale picture.
        val withPhoto = hashMapOf<String, Any?>("objectId" to "a", "username" to "a", "thumbnail" to thumb)
        val without = hashMapOf<String, Any?>("objectId" to "b", "username" to "b")
        // what the picture was made from: the 8 by 8 photo, or the default picture
        fun shown(pic: ImageView) = (pic.drawable as? BitmapDrawable)?.bitmap?.let { shadowOf(it).description } ?: ""
        // The second convo entry has no lastMessageAt, and the second wink entry is an empty map.
        // Each adapter has to cope with these missing fields.
        for (adapter in listOf(ConvoAdapter(listOf(hashMapOf("user" to withPhoto, "lastMessageAt" to Date()), hashMapOf("user" to without))),
                ProfileViewsAdapter(listOf(withPhoto, without)), WinkAdapter(listOf(hashMapOf("user" to withPhoto, "createdAt" to Date()), hashMapOf<String, Any>())))) {
            @Suppress("UNCHECKED_CAST") val rows = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // A single holder is bound to position 0 and then to position 1, as a recycled row
            // would be.
            val row = rows.onCreateViewHolder(list, 0)
            val pic = row.itemView.findViewById<ImageView>(R.id.profilePic)
            // laid out, as in a list, so that the picture has the size Picasso fits to
            row.itemView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            row.itemView.layout(0, 0, 480, 200)
            rows.onBindViewHolder(row, 0)
            // Robolectric's bitmap description tells which source a bitmap was decoded from.
            // Picasso loads asynchronously, hence the wait.
            waitFor { "width 8 and height 8" in shown(pic) }
            rows.onBindViewHolder(row, 1)
            // The second bind must replace the 8 by 8 photo with the default picture.
            waitFor { "ic_profile_default" in shown(pic) }
            // With no lastMessageAt, the timestamp stays empty.
            if (adapter is ConvoAdapter) assertEquals("", row.itemView.findViewById<TextView>(R.id.convoTimestamp).text.toString())
            if (adapter is WinkAdapter) {
                assertEquals("", row.itemView.findViewById<TextView>(R.id.winkText).text.toString())
                // An empty wink entry shows no text and gets no click handler.
                assertFalse(row.itemView.hasOnClickListeners())
            }
        }

        // The first list is empty and the second holds one entry. Position 0 is still the live
        // row, holding that one user.
        list.adapter = NearbyUserAdapter(arrayListOf(), arrayListOf(hashMapOf("objectId" to "c", "username" to "c")))
        // Measure and layout create the holder for position 0, which
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        assertEquals(1, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.rv_live).adapter!!.itemCount)
    }

    @Test
    fun nearbyListsTheNearestFirstUnderTheLiveRowRefreshesAndOpensAProfile() {
        // The two others sit 0.01 and 0.02 degrees of latitude north of me, about 1.1 km and 2.2
        // km away.
        val me = Server.newUser(mapOf("hasSeenMainCoachmarks" to true, "location" to Server.geoPoint(lat, lng)))
        val far = Server.newUser(mapOf("location" to Server.geoPoint(lat + 0.02, lng)))
        val near = Server.newUser(mapOf("location" to Server.geoPoint(lat + 0.01, lng)))
        val main = start(me).get()
        val nearby = main.page<NearbyFragment>()
        val grid = nearby.find(R.id.users) as RecyclerView
        // names leaves out the live row. More than two names means the first page with both users
        // has arrived.
        waitFor { names(grid).size > 2 }
        assertEquals(listOf(name(near), name(far)), names(grid).take(2))
        val live = grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.rv_live)
        assertTrue(live.adapter!!.itemCount > 0)

        // 0.005 degrees of longitude is at most about 0.56 km at any latitude in the chosen range,
        // so the newcomer is nearer than near.
        val newcomer = Server.newUser(mapOf("location" to Server.geoPoint(lat, lng + 0.005)))
        // The pull must reload page one, so the newcomer added after the first load leads the
        // grid.
        pull(nearby.find(R.id.usersHolder) as SwipeRefreshLayout)
        waitFor { names(grid).firstOrNull() == name(newcomer) }
        assertEquals(listOf(name(newcomer), name(near), name(far)), names(grid).take(3))
        row(grid, name(newcomer)).performClick()
        // The tapped row opens that user's profile and passes their id.
        assertEquals(id(newcomer), started(main, NewProfileActivity::class.java)!!.getStringExtra(NewProfileActivity.EXTRA_USER_ID))
    }

    @Test
    fun aFreeUserFindsEveryoneAfterTheFreePagesBlurredAndBehindPremium() {
        val me = Server.newUser(mapOf("hasSeenMainCoachmarks" to true, "location" to Server.geoPoint(lat, lng)))
        // freePageLimit pages of 30 users each. A limit of 2 gives free = 60.
        val free = Server.call("POST", "functions/getNearby", JSONObject(), me.getString("sessionToken"))
            .getJSONObject("result").getInt("freePageLimit") * 30
        // enough people around me to fill the free pages and two rows more
        val made = batch((0..free + 6).map { mapOf("method" to "POST", "path" to "/parse/classes/_User", "body" to mapOf("username" to "crowd${System.nanoTime()}_$it", "password" to "secret1")) })
        // A batch answers each request with a success object holding the new user's id. The range
        // 0..free + 6 makes free + 7 users.
        val crowd = (0 until made.length()).map { made.getJSONObject(it).getJSONObject("success").getString("objectId") }
        // The crowd is deleted in finally so it never spills into other tests.
        try {
            // Everyone stands 0.001 degrees east of me, out of setup, so they come before users
            // placed further away.
            batch(crowd.map { mapOf("method" to "PUT", "path" to "/parse/classes/_User/$it", "body" to mapOf("inSetup" to false, "location" to Server.geoPoint(lat, lng + 0.001))) })
            val main = start(me).get()
            val nearby = main.page<NearbyFragment>()
            val grid = nearby.find(R.id.users) as RecyclerView
            // Each scroll can trigger the next page. Position 0 is the live row, so positions
            // 1..free are the free users and free + 1 is the first locked one.
            waitFor { grid.scrollBy(0, 500); nearby.adapter.itemCount > free + 1 }
            // Scrolling there makes both the last free row and the first locked row get laid out.
            grid.scrollToPosition(free)
            waitFor { grid.findViewHolderForAdapterPosition(free) != null && grid.findViewHolderForAdapterPosition(free + 1) != null }
            val lastFree = grid.findViewHolderForAdapterPosition(free)!!.itemView
            val locked = grid.findViewHolderForAdapterPosition(free + 1)!!.itemView
            assertEquals(View.GONE, lastFree.findViewById<View>(R.id.blurview).visibility)
            assertEquals(View.VISIBLE, locked.findViewById<View>(R.id.blurview).visibility)
            // The premium banner shows once the free pages are used up.
            assertEquals(View.VISIBLE, nearby.find(R.id.lPremium).visibility)
            // the live row stays on top after the later pages
            assertTrue(nearby.adapter.usersLive!!.isNotEmpty())

            locked.performClick()
            // A locked row opens the upgrade dialog instead of a profile.
            waitFor { dialogWith(R.id.upgradeButton) != null }
            dialogWith(R.id.upgradeButton)!!.dismiss()
            nearby.find(R.id.btnUpgrade).performClick()
            waitFor { dialogWith(R.id.upgradeButton) != null }
            dialogWith(R.id.upgradeButton)!!.dismiss()
            // Neither the locked row nor the upgrade button opened a screen.
            started(main, null)
            lastFree.performClick()
            started(main, NewProfileActivity::class.java)
        } finally {
            // Removed with the master key, since the crowd's own sessions are not at hand.
            batch(crowd.map { mapOf("method" to "DELETE", "path" to "/parse/classes/_User/$it") })
        }
    }

    @Test
    fun filtersNarrowTheGridInDistanceOrderAndClearResetsThem() {
        val me = Server.newUser(mapOf("hasSeenMainCoachmarks" to true, "location" to Server.geoPoint(lat, lng)))
        // A random age and height far from the defaults keep other tests' users out of the
        // filtered results.
        val age = Random.nextInt(40, 65)
        val height = Random.nextInt(190, 215)
        val fits = mapOf("age" to age, "height" to height, "status" to "Dating", "tribe" to "Otter", "ethnicity" to "Mixed")
        val far = Server.newUser(fits + ("location" to Server.geoPoint(lat + 0.02, lng)))
        // This user has no location, so a search should list them after the placed users.
        val unplaced = Server.newUser(fits)
        val near = Server.newUser(fits + ("location" to Server.geoPoint(lat + 0.01, lng)))
        // Nearest of all at 0.001 degrees, but with a tribe the first search leaves out.
        val otherTribe = Server.newUser(fits + mapOf("tribe" to "Bear", "location" to Server.geoPoint(lat, lng + 0.001)))
        val main = start(me).get()
        val nearby = main.page<NearbyFragment>()
        val grid = nearby.find(R.id.users) as RecyclerView
        // The unfiltered grid has finished loading once the nearest user is first.
        waitFor { names(grid).firstOrNull() == name(otherTribe) }
        settle() // a reload still under way would land after the search's first page

        // Each range is one either side of the users' values, and the spinners match every one of
        // them.
        val dialog = filter(nearby, age - 1..age + 1, height - 1..height + 1, mapOf(R.id.statusSpinner to "Dating", R.id.tribeSpinner to "Otter", R.id.ethnicitySpinner to "Mixed"))
        assertEquals("${age - 1} - ${age + 1}", dialog.findViewById<TextView>(R.id.ageValue).text.toString())
        assertEquals("${height - 1} - ${height + 1}", dialog.findViewById<TextView>(R.id.heightValue).text.toString())
        dialog.findViewById<View>(R.id.searchButton).performClick()
        // the page after the last one is empty, so the loading row goes; users of earlier runs without a location may fit too
        val ours = listOf(near, far, unplaced, otherTribe).map { name(it) }
        // The expected order is near, then far, then unplaced: placed users by distance, the
        // unplaced last, and otherTribe filtered out.
        waitFor { names(grid).filter { it in ours } == ours.take(3) && grid.adapter!!.itemCount == nearby.adapter.itemCount }
        settle() // the grid asks twice for the page after the last one; the second answer is still on its way

        nearby.find(R.id.screenSearch).performClick()
        val again = dialogWith(R.id.sAge)!!
        // Reopening the dialog must show the previous search's ranges and choices.
        assertEquals("${age - 1} - ${age + 1}", again.findViewById<TextView>(R.id.ageValue).text.toString())
        assertEquals("${height - 1} - ${height + 1}", again.findViewById<TextView>(R.id.heightValue).text.toString())
        assertEquals("Otter", again.findViewById<Spinner>(R.id.tribeSpinner).selectedItem)
        // Clear is offered only while a filter is set.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.clearButton).visibility)
        // one user fits: neither empty answer for the page after hers may empty the grid
        again.findViewById<SeekBarRangedView>(R.id.sAge).let { drag(it, 18, 70, age - 1, age); drag(it, 18, 70, age + 1, age) }
        // Both height thumbs close in on the exact height, as the age thumbs just did on the age.
        again.findViewById<SeekBarRangedView>(R.id.sHeight).let { drag(it, 140, 220, height - 1, height); drag(it, 140, 220, height + 1, height) }
        again.findViewById<Spinner>(R.id.tribeSpinner).run { setSelection((0 until adapter.count).first { adapter.getItem(it) == "Bear" }) }
        again.findViewById<View>(R.id.searchButton).performClick()
        waitFor { names(grid) == listOf(name(otherTribe)) }
        settle()
        // A further second on the main looper lets any late empty page answer arrive, and the grid
        // must still hold the one user.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals(listOf(name(otherTribe)), names(grid))

        nearby.find(R.id.screenSearch).performClick()
        // Clear resets the filters and reloads the grid without asking for a search.
        dialogWith(R.id.sAge)!!.findViewById<View>(R.id.clearButton).performClick()
        // Back to plain distance order, with otherTribe first again.
        waitFor { names(grid).take(3) == listOf(otherTribe, near, far).map { name(it) } }
        // The dialog opened earlier in this test is closed.
        assertFalse(again.isShowing)
    }

    @Test
    fun underReviewTheNoticeShowsWithFewPeopleAndATapShowsTheReviewDialog() {
        // underReview means taps on other users should bring up the review dialog.
        val me = Server.newUser(mapOf("hasSeenMainCoachmarks" to true, "underReview" to true, "location" to Server.geoPoint(lat, lng)))
        val age = Random.nextInt(40, 65)
        val height = Random.nextInt(190, 215)
        // A fresh lastSeenAt lets this user appear in the live row too.
        val other = Server.newUser(mapOf("age" to age, "height" to height, "tribe" to "Leather", "location" to Server.geoPoint(lat + 0.01, lng),
            "lastSeenAt" to JSONObject(mapOf("__type" to "Date", "iso" to java.time.Instant.now().toString()))))
        val main = start(me).get()
        val nearby = main.page<NearbyFragment>()
        val grid = nearby.find(R.id.users) as RecyclerView
        waitFor { names(grid).isNotEmpty() }
        settle()
        // The filter narrows the grid down to this one user.
        filter(nearby, age..age, height..height, mapOf(R.id.tribeSpinner to "Leather")).findViewById<View>(R.id.searchButton).performClick()
        waitFor { names(grid) == listOf(name(other)) }
        // With so few results the no-results notice still shows.
        assertEquals(View.VISIBLE, nearby.find(R.id.noResults).visibility)
        // a tap shows the review dialog instead of a profile, and its yes button closes it for good
        fun reviewOn(tapped: View) {
            // The tap must open the review dialog and start no screen. Its yes button must detach
            // the dialog from the window.
            tapped.performClick()
            val review = dialogWith(R.id.yesButton)!!
            assertTrue(review.isShowing)
            started(main, null)
            review.findViewById<View>(R.id.yesButton).performClick()
            assertNull(review.window!!.decorView.parent)
        }
        reviewOn(row(grid, name(other)))

        // so do a live user's picture and a favorite's row
        var live: RecyclerView? = null
        // The live row's own list lays out separately, so the test waits for its single child.
        waitFor { live = grid.findViewHolderForAdapterPosition(0)?.itemView?.findViewById(R.id.rv_live); live?.childCount == 1 }
        reviewOn(live!!.getChildAt(0))

        // Liking the user through the server puts them on the favorites page.
        Server.call("POST", "functions/like", JSONObject(mapOf("userId" to id(other))), me.getString("sessionToken"))
        main.tab(0)
        val favorites = main.page<FavoritesFragment>().view!!.findViewById<RecyclerView>(R.id.users)
        waitFor { names(favorites) == listOf(name(other)) }
        reviewOn(row(favorites, name(other)))
    }

    @Test
    fun aCustomCityMovesTheGridThereAndResetReturnsToTheDevice() {
        val me = Server.newUser(mapOf("hasSeenMainCoachmarks" to true, "location" to Server.geoPoint(lat, lng)))
        val home = Server.newUser(mapOf("location" to Server.geoPoint(lat + 0.01, lng)))
        // Someone placed at the far city's coordinates, so the grid there has a known neighbour.
        Server.newUser(mapOf("location" to Server.geoPoint(-36.8485, 174.7633))) // someone in Auckland
        // The device reports my stored spot.
        val main = start(me, lat to lng).get()
        val nearby = main.page<NearbyFragment>()
        val grid = nearby.find(R.id.users) as RecyclerView
        val title = nearby.find(R.id.screenTitle) as TextView
        waitFor { names(grid).firstOrNull() == name(home) }

        nearby.find(R.id.customLocation).performClick()
        val dialog = dialogWith(R.id.eCity)!!
        // Typing part of a name fetches matching cities into the result list.
        dialog.findViewById<EditText>(R.id.eCity).setText("Auck")
        val cities = dialog.findViewById<RecyclerView>(R.id.rvResultCity)
        waitFor { cities.childCount == 1 && shows(cities.getChildAt(0), "Auckland, New Zealand") }
        cities.getChildAt(0).performClick()
        // Choosing a city changes the title and reloads the grid around it.
        waitFor { title.text.toString() == "Nearby (Auckland, New Zealand)" && names(grid).run { isNotEmpty() && first() != name(home) } }
        // the grid now starts with someone in that city
        val first = Server.call("GET", "users?where=" + URLEncoder.encode(JSONObject(mapOf("username" to names(grid).first())).toString(), "UTF-8"))
        // The first user shown sits within 0.01 degrees of the city's latitude.
        assertEquals(-36.8485, first.getJSONArray("results").getJSONObject(0).getJSONObject("location").getDouble("latitude"), 0.01)
        // The chosen city's name is stored on the user on the server.
        assertEquals("Auckland, New Zealand", onServer(me).getString("customLocationName"))

        dialog.findViewById<View>(R.id.resetButton).performClick()
        // Reset goes back to the device location and drops the custom name.
        waitFor { title.text.toString() == "Nearby" && names(grid).firstOrNull() == name(home) }
        assertFalse(onServer(me).has("customLocationName"))
        assertEquals(lat, onServer(me).getJSONObject("location").getDouble("latitude"), 1e-6)

        // answers that come after the screen is gone
        dialog.findViewById<View>(R.id.resetButton).performClick()
        // The reset's answer arrives after the screen is destroyed. settle lets it land, and
        // showMessage on the detached fragment must not crash.
        screens.last().pause().stop().destroy()
        settle()
        nearby.showMessage("late")

        // with the session ended on the server, the city search comes back empty and the reset says why it failed
        val again = start(me, lat to lng).get()
        // settle lets the dialog's first search finish before the session ends.
        again.page<NearbyFragment>().find(R.id.customLocation).performClick()
        val second = dialogWith(R.id.eCity)!!
        settle()
        // From here every request with the old token is refused.
        Server.call("POST", "logout", JSONObject(), me.getString("sessionToken"))
        second.findViewById<EditText>(R.id.eCity).setText("Auck")
        settle()
        // The refused city search leaves the list empty and shows no error.
        assertEquals(0, second.findViewById<RecyclerView>(R.id.rvResultCity).adapter!!.itemCount)
        assertFalse(shows(again.window.decorView, "Invalid session token"))
        second.findViewById<View>(R.id.resetButton).performClick()
        // A refused reset shows the server's error text.
        waitFor { shows(again.window.decorView, "Invalid session token") }
    }

    @Test
    fun favoritesListTheLikedUsersNearestFirstAndOpenTheirProfiles() {
        val me = Server.newUser(mapOf("hasSeenMainCoachmarks" to true, "location" to Server.geoPoint(lat, lng)))
        val near = Server.newUser(mapOf("location" to Server.geoPoint(lat + 0.01, lng)))
        val far = Server.newUser(mapOf("location" to Server.geoPoint(lat + 0.02, lng)))
        val unplaced = Server.newUser()
        // Each like is made with my session token, so it counts as mine.
        for (u in listOf(near, far, unplaced)) Server.call("POST", "functions/like", JSONObject(mapOf("userId" to id(u))), me.getString("sessionToken"))
        val main = start(me).get()
        main.tab(0)
        val list = main.page<FavoritesFragment>().view!!.findViewById<RecyclerView>(R.id.users)
        waitFor { names(list).size == 3 }
        // Placed users come nearest first and the unplaced user last.
        assertEquals(listOf(near, far, unplaced).map { name(it) }, names(list))
        row(list, name(near)).performClick()
        assertEquals(id(near), started(main, NewProfileActivity::class.java)!!.getStringExtra(NewProfileActivity.EXTRA_USER_ID))
    }

    @Test
    fun messagesShowChatsAndWinksWithTheirBadgeReloadAndOpenTheirScreens() {
        val me = Server.newUser(mapOf("hasSeenMainCoachmarks" to true))
        val chatter = Server.newUser()
        val winker = Server.newUser()
        // The message and the wink are sent with the other users' tokens, so they arrive as sent
        // to me.
        Server.call("POST", "functions/message", JSONObject(mapOf("userId" to id(me), "text" to "Hi there")), chatter.getString("sessionToken"))
        Server.call("POST", "functions/wink", JSONObject(mapOf("userId" to id(me))), winker.getString("sessionToken"))
        val main = start(me).get()
        // Tab index 2 is the messages page.
        main.tab(2)
        val messages = main.page<MessagesFragment>().view!!
        val list = messages.findViewById<RecyclerView>(R.id.users)
        // The page's badge shows while the wink is unseen.
        waitFor { names(list) == listOf(name(chatter)) && messages.findViewById<View>(R.id.tvBadge).visibility == View.VISIBLE }
        val chat = row(list, name(chatter))
        assertTrue(shows(chat, "Hi there"))
        // The chat row's own badge counts one unread message.
        assertEquals("1", chat.findViewById<TextView>(R.id.badge).text.toString())

        val another = Server.newUser()
        Server.call("POST", "functions/message", JSONObject(mapOf("userId" to id(me), "text" to "Hello")), another.getString("sessionToken"))
        // This local broadcast makes the page reload its chats.
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("BROADCAST_DEFAULT_MESSAGES_UPDATE"))
        waitFor { names(list).toSet() == setOf(name(chatter), name(another)) }
        row(list, name(chatter)).performClick()
        val thread = started(main, ThreadActivity::class.java)!!
        assertEquals(id(chatter), thread.getStringExtra(ThreadActivity.EXTRA_USER_ID))
        assertEquals(name(chatter), thread.getStringExtra(ThreadActivity.EXTRA_USER_NAME))

        // The header's right button switches the list to winks.
        messages.findViewById<View>(R.id.buttonHeaderRight).performClick()
        // A wink row shows the user_winked_at_you string formatted with the winker's name.
        val winked = main.getString(R.string.user_winked_at_you, name(winker))
        waitFor { names(list) == listOf(winked) }
        // The badge goes once the winks have been shown.
        assertEquals(View.GONE, messages.findViewById<View>(R.id.tvBadge).visibility)
        row(list, winked).performClick()
        assertEquals(id(winker), started(main, NewProfileActivity::class.java)!!.getStringExtra(NewProfileActivity.EXTRA_USER_ID))

        // with the session ended on the server, a reload says why it failed
        settle()
        Server.call("POST", "logout", JSONObject(), me.getString("sessionToken"))
        messages.findViewById<View>(R.id.buttonHeaderRight).performClick()
        waitFor { shows(main.window.decorView, "Invalid session token") }
    }

    @Test
    fun returningToTheScreenSendsTheDeviceLocationShowsTheChatDotAndChecksTheSelfie() {
        val me = Server.newUser(mapOf("hasSeenMainCoachmarks" to true, "location" to Server.geoPoint(lat, lng)))
        // The badge count is global state, reset here and in finally so other tests start from
        // zero.
        BelrotiaApplication.badgeCount = 0
        // The device is one degree north of the stored spot, so a sent location shows up as a
        // change.
        val controller = start(me, lat + 1 to lng)
        val main = controller.get()
        // The exact equality holds only if the device's latitude was stored unchanged.
        waitFor { onServer(me).getJSONObject("location").getDouble("latitude") == lat + 1 }
        val dot = main.findViewById<TabLayout>(R.id.pagerTabs).getTabAt(2)!!.customView!!.findViewById<View>(R.id.imgBadge)
        assertEquals(View.GONE, dot.visibility)

        try {
            // Before returning to the screen: a count of 2, a user put back into setup, and the
            // device moved again.
            BelrotiaApplication.badgeCount = 2
            Server.call("PUT", "users/" + id(me), JSONObject(mapOf("inSetup" to true)))
            useDevice(lat + 2, lng)
            controller.pause().stop().restart().start().resume()
            // The chat dot follows the badge count as soon as the screen resumes.
            assertEquals(View.VISIBLE, dot.visibility)
            // On return the screen both sends the new location and asks for the selfie again.
            waitFor { dialogWith(R.id.yesButton) != null && onServer(me).getJSONObject("location").getDouble("latitude") == lat + 2 }
        } finally {
            BelrotiaApplication.badgeCount = 0
        }
    }

    @Test
    fun withACustomCityTheDeviceLocationIsNotSent() {
        val me = Server.newUser(mapOf("hasSeenMainCoachmarks" to true))
        // A custom city is set on the server before the screen opens.
        Server.call("POST", "functions/setCustomLocation", JSONObject(mapOf("customLocation" to true, "locationId" to "auckland")), me.getString("sessionToken"))
        val main = start(me, lat to lng).get()
        val nearby = main.page<NearbyFragment>()
        waitFor { names(nearby.find(R.id.users) as RecyclerView).isNotEmpty() }
        // A second of wall time gives any device location upload a chance to happen before the
        // check.
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
        assertEquals("Nearby (Auckland, New Zealand)", (nearby.find(R.id.screenTitle) as TextView).text.toString())
        // The stored location is still the city's, so the device's own was never sent.
        assertEquals(-36.8485, onServer(me).getJSONObject("location").getDouble("latitude"), 1e-6)
    }

    @Test
    fun theFirstRunDialogSendsTheChosenFields() {
        val me = Server.newUser()
        // The isFirst extra makes the screen open the first-run dialog.
        val main = start(me, intent = Intent(app, MainActivity::class.java).putExtra("isFirst", true)).get()
        val dialog = dialogWith(R.id.saveButton)!!
        // Each spinner is set by its label. Numeric labels are stored as numbers on the server.
        val choices = mapOf(R.id.spinnerHeight to "182", R.id.spinnerWeight to "150", R.id.spinnerEthnic to "Asian",
            R.id.spinnerSexuality to "Bisexual", R.id.spinnerStatus to "Single", R.id.spinnerTribe to "Geek")
        for ((spinner, value) in choices) dialog.findViewById<Spinner>(spinner).let { s ->
            s.setSelection((0 until s.adapter.count).first { s.adapter.getItem(it).toString() == value })
        }
        dialog.findViewById<EditText>(R.id.txtName).setText("Sam")
        dialog.findViewById<View>(R.id.saveButton).performClick()
        // Save closes the dialog at once, before the server answers.
        assertFalse(dialog.isShowing)
        // Waiting on the tribe field, then reading everything else once it is there.
        waitFor { onServer(me).optString("tribe") == "Geek" }
        val saved = onServer(me)
        assertEquals(182, saved.getInt("height"))
        assertEquals(150, saved.getInt("weight"))
        for ((key, value) in mapOf("ethnicity" to "Asian", "sexuality" to "Bisexual", "status" to "Single", "name" to "Sam"))
            assertEquals(value, saved.getString(key))
        // After the first-run dialog no tour step is showing.
        assertNull(guide(main))
    }

    @Test
    fun theToursOfTheTabsAndOfNearbyRunOnce() {
        val me = Server.newUser()
        val main = start(me).get()
        val seen = mutableListOf<String>()
        waitFor {
            // Each pass records the first line of the current step's text and taps it to move on.
            // Six steps cover the tabs' tour and the nearby tour.
            guide(main)?.let { seen += (it.getChildAt(0) as TextView).text.lines().first(); it.performClick() }
            seen.size == 6
        }
        assertEquals(listOf("See people nearby you.", "See people you've favourited.", "View your chats and notifications.",
            "See who's viewed your profile.", "Filter those around you by", "Change your location!"), seen)
        assertNull(guide(main))
        // Finishing the tours marks them seen on the server.
        assertTrue(onServer(me).getBoolean("hasSeenMainCoachmarks"))

        // A second start reads that flag and shows no tour.
        val again = start(me).get()
        waitFor { names(again.page<NearbyFragment>().find(R.id.users) as RecyclerView).isNotEmpty() }
        assertNull(guide(again))
    }

    @Test
    fun theHeaderButtonsOpenTheirScreens() {
        // The user has a real thumbnail file, so the profile cards have a picture to show.
        val me = Server.newUser(mapOf("hasSeenMainCoachmarks" to true, "thumbnail" to file()))
        val main = start(me).get()
        val nearby = main.page<NearbyFragment>()
        nearby.find(R.id.currentUserProfile).performClick()
        assertEquals(id(me), started(main, NewProfileActivity::class.java)!!.getStringExtra(NewProfileActivity.EXTRA_USER_ID))
        // This button opens the settings screen.
        nearby.find(R.id.backButton).performClick()
        started(main, SettingsActivity::class.java)
        nearby.find(R.id.screenViews).performClick()
        started(main, ProfileViewsActivity::class.java)
        nearby.find(R.id.screenSearch).performClick()
        // The filter and city dialogs are only opened and dismissed here, showing that their
        // buttons work.
        dialogWith(R.id.sAge)!!.dismiss()
        nearby.find(R.id.customLocation).performClick()
        dialogWith(R.id.eCity)!!.dismiss()

        val favorites = main.page<FavoritesFragment>().view!!
        favorites.findViewById<View>(R.id.actionButton).performClick()
        started(main, SettingsActivity::class.java)
        favorites.findViewById<View>(R.id.currentUserProfile).performClick()
        assertEquals(id(me), started(main, NewProfileActivity::class.java)!!.getStringExtra(NewProfileActivity.EXTRA_USER_ID))

        // without a profile picture both cards still open my profile
        BelrotiaApplication.currentUser.remove("thumbnail")
        // Without a thumbnail, each card still opens my profile, passing an empty image id.
        for (card in listOf(nearby.find(R.id.currentUserProfile), favorites.findViewById<View>(R.id.currentUserProfile))) {
            card.performClick()
            assertEquals("", started(main, NewProfileActivity::class.java)!!.getStringExtra(NewProfileActivity.EXTRA_IMAGE_ID))
        }
    }
}
