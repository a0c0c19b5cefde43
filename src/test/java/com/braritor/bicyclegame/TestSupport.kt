package com.braritor.bicyclegame

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer

/** Starts the API stand-in of stubs/ at the app's api_url, checking the app's api_key. */
fun startApiServer() {
    val app = RuntimeEnvironment.getApplication()
    ApiServer.start(app.getString(R.string.api_url), app.getString(R.string.api_key))
}

/** Idles the main looper until the condition holds, so that HTTP answers and what they post land. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
