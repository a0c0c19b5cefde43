/*
 * Robolectric tests of the launcher's login screen against ApiServer, which setUp starts before
 * each test. Each test launches AuthActivity through the manifest's launch intent, and most then
 * type a login and password and click the button. The answer comes back on a background thread, so
 * a test polls with idleUntil until the "user-token" preference or a toast appears. The activity
 * and the test share that default SharedPreferences entry: a stored token sends the activity on to
 * MapsActivity, and a successful login writes one.
 */
package com.braritor.bicyclegame

import android.preference.PreferenceManager
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    /**
     * The application context of this test, so the preferences below are the ones the activity
     * reads and writes.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() = startApiServer()

    /** Starts the launcher activity that the manifest names. */
    private fun launch(): AuthActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Fails outright if the manifest's launcher is some other activity, instead of quietly
        // testing the wrong screen.
        assertEquals(AuthActivity::class.java.name, intent.component!!.className)
        // setup() runs create, start and resume, so the fields exist before logIn fills them.
        return Robolectric.buildActivity(AuthActivity::class.java, intent).setup().get()
    }

    private fun logIn(login: String, password: String): AuthActivity {
        val activity = launch()
        activity.txtLogin.setText(login)
        activity.txtPassword.setText(password)
        activity.btnLogin.performClick()
        return activity
    }

    /**
     * Waits for any toast at all, so callers must call ShadowToast.reset() between uses; otherwise
     * the previous toast would end the wait at once.
     */
    private fun toastAfter(action: () -> Unit): String {
        action()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun launcherShowsLoginScreen() {
        val activity = launch()

        assertSame(activity.findViewById(R.id.auth_txtLogin), activity.txtLogin)
        assertSame(activity.findViewById(R.id.auth_txtPassword), activity.txtPassword)
        assertSame(activity.findViewById(R.id.auth_btnAuth), activity.btnLogin)
        // With no token stored, the login screen stays open.
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun storedTokenGoesOnToMap() {
        // commit() writes synchronously, so the token is in place before launch() reads it.
        prefs.edit().putString("user-token", "token").commit()

        assertWentTo(launch(), MapsActivity::class.java)
    }

    @Test
    fun logInStoresTokenAndOpensMap() {
        val user = newUser()

        val activity = logIn(user.login, "secret")

        // The token is stored only after the HTTP answer arrives, so the test polls for it.
        idleUntil { prefs.getString("user-token", null) != null }
        assertEquals(user.token, prefs.getString("user-token", null))
        assertWentTo(activity, MapsActivity::class.java)
    }

    @Test
    fun unknownLoginIsRegisteredThenLoggedIn() {
        // A random login that newUser never registered, so ApiServer does not know it when the
        // click is made.
        val login = "new-" + UUID.randomUUID()

        val activity = logIn(login, "secret")

        idleUntil { prefs.getString("user-token", null) != null }
        // Only a register/ request adds a user under a login other than newUser's, so a stored
        // "secret" shows the typed password was sent.
        assertEquals("secret", ApiServer.users[login]!!.password)
        assertEquals(ApiServer.users[login]!!.token, prefs.getString("user-token", null))
        assertWentTo(activity, MapsActivity::class.java)
    }

    @Test
    fun failedLogInsToastTheirReason() {
        val user = newUser()

        // An empty password gives its own message.
        assertEquals("Введите логин и пароль", toastAfter { logIn(user.login, "") })
        ShadowToast.reset()
        // For a wrong password, ApiServer answers get-token/ with code 2.
        assertEquals("Неверный пароль", toastAfter { logIn(user.login, "wrong") })
        ShadowToast.reset()
        // With the server down, the connection fails and HttpRequests hands the callback null,
        // which gives the third message.
        ApiServer.stop()
        try {
            assertEquals("Произошла неизвестная ошибка", toastAfter { logIn(user.login, "secret") })
        } finally {
            // Restarted even if the assertion fails; start creates a new server because stop
            // cleared the old one.
            startApiServer()
        }
        // None of the three failed logins stored a token.
        assertEquals(null, prefs.getString("user-token", null))
    }
}
