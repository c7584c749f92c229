package com.belrotia.android

import android.os.Looper
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Tests of the app's screens; frames don't move the clock on their own, so the landing grid's endless scroll can be idled. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
    }

    /** Each test starts the app anew, and Parse keeps its set-up in statics; calls still under way finish first, so their callbacks don't land in the next test. */
    @After
    fun resetParse() {
        runCatching { settle() }
        shadowOf(Looper.getMainLooper()).idle()
        val parse = Class.forName("com.parse.Parse")
        parse.getDeclaredField("eventuallyQueue").apply { isAccessible = true }.set(null, null)
        parse.getDeclaredMethod("destroy").apply { isAccessible = true }.invoke(null)
    }

    /** Snackbars queue in a static manager whose timeouts die with each test's looper; the next test starts with an empty queue. */
    @After
    fun resetSnackbars() {
        Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager").apply { isAccessible = true }.set(null, null)
    }
}

/** The Parse server of stubs/server, over its REST API, for setting up and checking what the app does. */
object Server {
    fun call(method: String, path: String, body: JSONObject? = null, session: String? = null): JSONObject {
        val c = URL("http://127.0.0.1:1337/parse/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("X-Parse-Application-Id", "belrotia")
        // With no session the master key is sent; an empty session sends neither, as a new visitor.
        if (session == null) c.setRequestProperty("X-Parse-Master-Key", "belrotia-master") else if (session.isNotEmpty()) c.setRequestProperty("X-Parse-Session-Token", session)
        c.setRequestProperty("Content-Type", "application/json")
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** A new user who has finished sign-up, with the given fields on top; the password is "secret1". */
    fun newUser(fields: Map<String, Any> = emptyMap()): JSONObject {
        val name = "u" + System.nanoTime()
        val user = call("POST", "users", JSONObject(mapOf("username" to name, "password" to "secret1", "email" to "$name@example.com")), "")
        call("PUT", "users/" + user.getString("objectId"), JSONObject(mapOf("inSetup" to false, "gender" to "Male", "age" to 30) + fields))
        return user.put("username", name)
    }

    /** Signs the app in as the user, as a finished log-in leaves it. */
    fun logIn(user: JSONObject): ParseUser {
        BelrotiaApplication.currentUser = ParseUser.become(user.getString("sessionToken"))
        return BelrotiaApplication.currentUser
    }

    fun geoPoint(latitude: Double, longitude: Double) = JSONObject(mapOf("__type" to "GeoPoint", "latitude" to latitude, "longitude" to longitude))
}

/** Runs the main looper until no call to the server is under way and nothing is due on the looper, so that late answers can't overtake what comes next. */
fun settle(seconds: Int = 5) {
    val network = Class.forName("com.parse.ParseRequest").getDeclaredField("NETWORK_EXECUTOR").apply { isAccessible = true }.get(null)
    val pools = listOf(network, bolts.Task.BACKGROUND_EXECUTOR).filterIsInstance<ThreadPoolExecutor>()
    var quiet = 0
    waitFor(seconds) {
        quiet = if (shadowOf(Looper.getMainLooper()).isIdle && pools.all { it.activeCount == 0 && it.queue.isEmpty() }) quiet + 1 else 0
        quiet >= 3
    }
}

/** Runs the main looper until the condition holds, while the app's calls to the server complete. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}
