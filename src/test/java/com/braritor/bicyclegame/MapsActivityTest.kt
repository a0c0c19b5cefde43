/*
 * Robolectric tests of the map screen, each against a fresh ApiServer user who starts with 5
 * points and 1.5 km and whose token is already stored, so MapsActivity opens without logging in.
 * start() waits until the loaded totals are on screen, and fix() feeds the activity GPS fixes
 * through Robolectric's LocationManager shadow. The first fix places a single target marker, found
 * by target(). The tests then check its distance and price against this file's own distance
 * formula, and follow the taps, long presses, arrival and logout that change points, distance and
 * the stored token on both the screen and the server.
 */
package com.braritor.bicyclegame

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.widget.TextView
import java.time.Duration
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.api.IGeoPoint
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus
import org.osmdroid.views.overlay.OverlayItem
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class MapsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * JUnit makes a new instance for each test, so each test gets its own user in ApiServer's
     * static map.
     */
    private val user = newUser()

    @Before
    fun setUp() {
        startApiServer()
        // Totals are strings because ApiServer keeps and sends them as strings.
        user.pointCount = "5"
        user.sumDistance = "1.5"
        prefs.edit().putString("user-token", user.token).commit()
        // Granted before any activity is built, so by default no permission request is made; the
        // last test denies one to check that request.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /** Starts the map screen and waits for the totals that the stand-in holds. */
    private fun start(
        controller: ActivityController<MapsActivity> = Robolectric.buildActivity(MapsActivity::class.java).setup()
    ): MapsActivity {
        val activity = controller.get()
        // The label changes only once get-statistics/ has answered and its result has run on the
        // main thread.
        idleUntil { label(activity, R.id.map_lblPointCount) == "Баллов: 5" }
        return activity
    }

    private fun label(activity: MapsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun map(activity: MapsActivity) = activity.findViewById<MapView>(R.id.map_map)

    /**
     * Null before the first fix, and also if there were ever two such overlays, so a duplicated
     * target fails the tests.
     */
    private fun target(activity: MapsActivity) =
        map(activity).overlays.filterIsInstance<ItemizedOverlayWithFocus<OverlayItem>>().singleOrNull()

    private fun fix(lat: Double, lon: Double) {
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude = lat
        location.longitude = lon
        location.accuracy = 5f
        // Current wall-clock and elapsed times make the fix as recent as the clocks allow.
        location.time = System.currentTimeMillis()
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        // Delivers the fix to the listeners that the activity registered with the shadowed
        // LocationManager.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    }

    /** Gives a first fix and waits for the target that it sets. */
    private fun startWithTarget(lat: Double, lon: Double): MapsActivity {
        val activity = start()
        fix(lat, lon)
        idleUntil { target(activity) != null }
        return activity
    }

    /**
     * Runs everything posted to the main looper within the next two seconds of its clock.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun assertCentredOn(activity: MapsActivity, point: IGeoPoint) {
        // 1e-5 degrees of latitude is about 1.1 m.
        assertEquals(point.latitude, map(activity).mapCenter.latitude, 1e-5)
        assertEquals(point.longitude, map(activity).mapCenter.longitude, 1e-5)
    }

    /** The km between two points, the way the game counts them. */
    private fun distance(a: IGeoPoint, b: IGeoPoint): Double {
        // One degree is taken as 40000 / 360 = 111.11 km, with longitude shrunk by the cosine of
        // the mean latitude; e.g. from (55.75, 37.62) to (55.76, 37.62), dx = 0 and dy = 0.01 ·
        // 111.11 ≈ 1.11 km.
        val dx = abs(a.longitude - b.longitude) * cos(Math.toRadians((a.latitude + b.latitude) / 2)) * 40000 / 360
        val dy = abs(a.latitude - b.latitude) * 111.11111111111111
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * The price is whatever follows the snippet's last ": ", so the text before it may contain
     * colons.
     */
    private fun price(item: OverlayItem) = item.snippet.substringAfterLast(": ").toInt()

    /** Presses or taps the map at the target's marker. */
    private fun atMarker(activity: MapsActivity, action: (MapView, MotionEvent) -> Unit) {
        val map = map(activity)
        // The pixel depends on the map's current centre and zoom, so this must run after the
        // target is placed and before the map moves.
        val pixel = map.projection.toPixels(target(activity)!!.getItem(0).point, null)
        action(map, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pixel.x.toFloat(), pixel.y - 5f, 0))
    }

    @Test
    fun withoutKnownTokenGoesToLogin() {
        // Putting null removes the key, so both a missing token and one that ApiServer does not
        // know are tried.
        for (token in listOf(null, "unknown")) {
            prefs.edit().putString("user-token", token).commit()

            // Only create(): the redirect to login is expected without the screen being started or
            // resumed.
            val activity = Robolectric.buildActivity(MapsActivity::class.java).create().get()

            // For an unknown token, the redirect depends on the server's answer, which arrives on
            // another thread.
            idleUntil { activity.isFinishing }
            assertNull(prefs.getString("user-token", null))
            assertWentTo(activity, AuthActivity::class.java)
        }
    }

    @Test
    fun showsTotalsOfServer() {
        val activity = start()

        // The 1.5 km from setUp, shown once the totals are loaded.
        assertEquals("Пройдено: 1.5км", label(activity, R.id.map_lblSumDistance))
    }

    @Test
    fun logoutClearsTokenShowsLoginAndEndsGame() {
        // Threads that already existed are left out, so only those started during this test are
        // counted.
        val before = Thread.getAllStackTraces().keys
        val controller = Robolectric.buildActivity(MapsActivity::class.java).setup()
        val activity = start(controller)

        activity.findViewById<TextView>(R.id.map_btnLogout).performClick()

        assertNull(prefs.getString("user-token", null))
        assertWentTo(activity, AuthActivity::class.java)

        // The screen's own threads end with it
        controller.pause().stop().destroy()
        // Gives the screen's threads real time to notice the destroy and end.
        Thread.sleep(1500)
        // startsWith also matches nested classes such as MapsActivity$..., so threads running the
        // activity's lambdas count too.
        val left = Thread.getAllStackTraces().filter { (thread, stack) ->
            thread !in before && stack.any { it.className.startsWith(MapsActivity::class.java.name) }
        }
        assertEquals(emptySet<Thread>(), left.keys)
    }

    @Test
    fun firstFixSetsTargetAroundRider() {
        // Beyond 90° east the cosine of the longitude is negative; the box must not turn over
        for (rider in listOf(GeoPoint(55.75, 37.62), GeoPoint(56.01, 92.87))) {
            val activity = startWithTarget(rider.latitude, rider.longitude)

            val item = target(activity)!!.getItem(0)
            // 0.018° of latitude · 111.11 km ≈ 2.0 km, so the target is at most 2 km north or
            // south of the rider.
            assertTrue(abs(item.point.latitude - rider.latitude) <= 0.018)
            // The east–west offset, turned into km at the rider's latitude, is also at most 2 km.
            assertTrue(abs(item.point.longitude - rider.longitude) * cos(Math.toRadians(rider.latitude)) * 40000 / 360 <= 2.0)
            // Price is ten points per km, rounded; e.g. 1.23 km gives 12.
            assertEquals((distance(rider, item.point) * 10).roundToInt(), price(item))

            // The Me button centres the map on the rider, and the Point button centres it on the
            // target.
            activity.findViewById<TextView>(R.id.map_btnMe).performClick()
            settle()
            assertCentredOn(activity, rider)
            activity.findViewById<TextView>(R.id.map_btnPoint).performClick()
            settle()
            assertCentredOn(activity, item.point)
        }
    }

    @Test
    fun tapOnMarkerTogglesBubble() {
        val activity = startWithTarget(55.75, 37.62)
        val overlay = target(activity)!!

        // The first tap on the marker focuses its item, and a second tap on it clears the focus.
        atMarker(activity) { map, event -> map.overlayManager.onSingleTapConfirmed(event, map) }
        assertSame(overlay.getItem(0), overlay.focusedItem)
        atMarker(activity) { map, event -> map.overlayManager.onSingleTapConfirmed(event, map) }
        assertNull(overlay.focusedItem)
    }

    @Test
    fun meSendsTotalsOnceLoaded() {
        // Totals that could not be loaded are not sent over the server's
        ApiServer.stop()
        val unloaded = Robolectric.buildActivity(MapsActivity::class.java).setup().get()
        // Real time passes while the main looper is not idled; the server's totals must still be 5
        // afterwards.
        Thread.sleep(500)
        startApiServer()
        unloaded.findViewById<TextView>(R.id.map_btnMe).performClick()
        Thread.sleep(500)
        // Pressing Me before the totals loaded did not overwrite the server's 5.
        assertEquals("5", user.pointCount)

        val activity = start()
        // Cleared on the server after loading, so a 5 that comes back can only have been sent by
        // the activity.
        user.pointCount = "0"

        activity.findViewById<TextView>(R.id.map_btnMe).performClick()

        idleUntil { user.pointCount == "5" }
        assertEquals("1.5", user.sumDistance)
    }

    @Test
    fun longPressOnMarkerMovesTargetForOnePoint() {
        val activity = startWithTarget(55.75, 37.62)
        val overlay = target(activity)!!
        val longPress = { atMarker(activity) { map, event -> map.overlayManager.onLongPress(event, map) } }

        longPress()
        var dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Переместить точку?", shadowOf(dialog).title)
        // Declining keeps the same target overlay and costs nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertSame(overlay, target(activity))
        assertEquals("Баллов: 5", label(activity, R.id.map_lblPointCount))

        longPress()
        dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Accepting costs one point, 5 → 4, replaces the overlay with a new target and sends the
        // new total to the server.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals("Баллов: 4", label(activity, R.id.map_lblPointCount))
        assertNotSame(overlay, target(activity))
        idleUntil { user.pointCount == "4" }
    }

    @Test
    fun reachingTargetAddsItsPriceAndDistance() {
        val rider = GeoPoint(55.75, 37.62)
        val activity = startWithTarget(rider.latitude, rider.longitude)
        val overlay = target(activity)!!
        val item = overlay.getItem(0)
        val points = 5 + price(item)
        // Rounded to two decimals; e.g. 1.5 + 1.234 = 2.734 → 273.4 → 273 → 2.73 km.
        val km = round((1.5 + distance(rider, item.point)) * 100) / 100

        // 0.0005° of longitude at 55.75° is about 0.0005 · 0.563 · 111.11 ≈ 31 m, yet the target
        // still counts as reached; the expected km uses the target's own point, not this fix.
        fix(item.point.latitude, item.point.longitude + 0.0005)

        // getLatestAlertDialog is null until a dialog has been shown.
        idleUntil { (ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title }) == "Победа!" }
        assertEquals("Баллов: $points", label(activity, R.id.map_lblPointCount))
        assertEquals("Пройдено: ${km}км", label(activity, R.id.map_lblSumDistance))
        assertNotSame(overlay, target(activity))
        idleUntil { user.pointCount == "$points" }
        // Compared as text, so the activity must send the same form as Kotlin's string of the
        // rounded Double, e.g. "2.73".
        assertEquals("$km", user.sumDistance)
    }

    @Test
    fun asksMissingPermissionsResetsNorthAndKeepsSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = Robolectric.buildActivity(MapsActivity::class.java).setup()
        val map = map(controller.get())
        // Only the permission that was denied is requested.
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.toList()
        )
        map.mapOrientation = 90f

        // A single tap away from any marker (there is no fix, so there is no target) brings a
        // rotated map back to north.
        map.overlayManager.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0), map)
        assertEquals(0f, map.mapOrientation)

        // On pause, osmdroid's configuration is saved to the default preferences, and on resume it
        // is loaded back, undoing the unsaved "changed".
        Configuration.getInstance().userAgentValue = "saved"
        controller.pause()
        assertEquals("saved", prefs.getString("osmdroid.userAgentValue", null))
        Configuration.getInstance().userAgentValue = "changed"
        controller.resume()
        assertEquals("saved", Configuration.getInstance().userAgentValue)
    }
}
