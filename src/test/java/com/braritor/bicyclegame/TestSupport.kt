package com.braritor.bicyclegame

import android.app.Activity
import android.os.Looper
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

/** Starts the API stand-in of stubs/ at the app's api_url, checking the app's api_key. */
fun startApiServer() {
    val app = RuntimeEnvironment.getApplication()
    ApiServer.start(app.getString(R.string.api_url), app.getString(R.string.api_key))
}

/** A new user with the password "secret", known to the stand-in. */
fun newUser(): ApiServer.User =
    ApiServer.User("rider-" + UUID.randomUUID(), "secret").also { ApiServer.users[it.login] = it }

/** The activity has finished and started the next one. */
fun assertWentTo(activity: Activity, next: Class<out Activity>) {
    assertTrue(activity.isFinishing)
    assertEquals(next.name, shadowOf(activity).nextStartedActivity.component!!.className)
}

/** Idles the main looper until the condition holds, so that HTTP answers and what they post land. */
fun idleUntil(condition: () -> Boolean) {
    // After 10 seconds, check throws IllegalStateException("timed out").
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep lets background HTTP threads get ahead before the looper runs what they
        // posted.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
