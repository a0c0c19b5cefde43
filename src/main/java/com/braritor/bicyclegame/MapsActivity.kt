/*
 * Runs a cycling game on an osmdroid map: the rider earns points by reaching a target placed at
 * random within a ±2 km box around their GPS position. onCreate needs a stored token, or it opens
 * AuthActivity instead. It fetches the login and the statistics through ApiParser callbacks,
 * builds the map overlays, and starts two background threads. One thread waits for the first GPS
 * fix to place the first target. The other checks once a second whether the rider is within 0.1 km
 * of the target. The target, its reward, its distance and its overlay index are written on the UI
 * thread and read by the checking thread, while updateLabels sends the totals back to the server
 * once they have been loaded.
 */
package com.braritor.bicyclegame

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.random.Random
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus
import org.osmdroid.views.overlay.OverlayItem
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MapsActivity : Activity() {

    /**
     * Passed to ActivityCompat.requestPermissions in requestPermissionsIfNecessary.
     */
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 1

    private lateinit var currentToken: String
    private lateinit var map: MapView
    private lateinit var btnLogout: Button
    private lateinit var btnMe: Button
    private lateinit var btnPoint: Button
    private lateinit var lblPointCount: TextView
    private lateinit var lblSumDistance: TextView

    private lateinit var gpsLocProvider: GpsMyLocationProvider

    private var currentLogin: String? = null
    /**
     * Becomes true only after getStatistics succeeds. Until then updateLabels shows local values
     * but does not upload them.
     */
    private var statisticsLoaded = false
    private var pointCount: Int = 0
    private var sumDistance: Double = 0.0

    /**
     * Stays null until the first target is generated. Both btnPoint and the checking thread do
     * nothing while it is null.
     */
    private var targetPoint: GeoPoint? = null
    /**
     * Reward for the current target, computed as round(currentDistance × 10).
     */
    private var targetCost: Int = 0
    /**
     * Distance from the fix at generation time to the target. It is added to sumDistance on a win,
     * not the distance actually ridden.
     */
    private var currentDistance: Double = 0.0

    /**
     * Index in map.overlays of the current target layer. removeAt relies on no overlay being
     * inserted before it after it was recorded.
     */
    private var overlayIdx = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ctx = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        // With no stored token the activity ends at once and opens the auth screen, so none of the
        // later lateinit fields get set.
        val userToken = prefs.getString("user-token", null)
        if (userToken == null) {
            finish()
            startActivity(Intent(ctx, AuthActivity::class.java))
            return
        }

        currentToken = userToken

        // On success the login is stored and the labels refresh on the UI thread. Any other code,
        // or a missing "data" entry, is silently ignored.
        ApiParser.getLogin(ctx, currentToken) { code: ApiParser.Companion.ReturnCode, result: Map<String, String>? ->
            if (code != ApiParser.Companion.ReturnCode.SUCCESS || result == null)
                return@getLogin

            val login = result["data"] ?: return@getLogin
            currentLogin = login

            runOnUiThread {
                updateLabels()
            }
        }

        // ERR_USER_NOT_FOUND means the stored token no longer maps to a user, so it is cleared and
        // the screen goes back to login. Other failures keep the local totals at zero, unsent.
        ApiParser.getStatistics(ctx, currentToken) { code: ApiParser.Companion.ReturnCode, result: Map<String, String>? ->
            if (code == ApiParser.Companion.ReturnCode.ERR_USER_NOT_FOUND) {
                with (prefs.edit()) {
                    putString("user-token", null)
                    apply()
                }
                finish()
                startActivity(Intent(this, AuthActivity::class.java))
                return@getStatistics
            }

            if (code != ApiParser.Companion.ReturnCode.SUCCESS || result == null)
                return@getStatistics

            // Missing or unparsable fields fall back to zero, yet statisticsLoaded is still set,
            // so those zeros can be uploaded later.
            pointCount = result["point_count"]?.toIntOrNull() ?: 0
            sumDistance = result["sum_distance"]?.toDoubleOrNull() ?: 0.0
            statisticsLoaded = true
            runOnUiThread {
                updateLabels()
            }
        }

        // Load the osmdroid configuration
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx))

        val permissions = arrayListOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // The permission request is asynchronous. The map and location overlay are built right
        // away without waiting for the user's answer.
        requestPermissionsIfNecessary(permissions)

        // inflate and create the map
        setContentView(R.layout.activity_maps)

        lblPointCount = findViewById(R.id.map_lblPointCount)
        lblPointCount.bringToFront()

        lblSumDistance = findViewById(R.id.map_lblSumDistance)
        lblSumDistance.bringToFront()

        map = findViewById(R.id.map_map)
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)

        map.overlays.add(RotationGestureOverlay(map))

        // The compass is drawn at the negative of the map orientation, so it follows rotations
        // made through RotationGestureOverlay. A single tap turns the map back to north-up.
        val compassOverlay = object : CompassOverlay(applicationContext, map) {
            override fun draw(c: Canvas?, pProjection: Projection?) {
                drawCompass(c, -map.mapOrientation, pProjection?.getScreenRect())
            }

            override fun onSingleTapConfirmed(e: MotionEvent?, mapView: MapView?): Boolean {
                map.setMapOrientation(0.0f)
                return super.onSingleTapConfirmed(e, mapView)
            }
        }

        map.overlays.add(compassOverlay)

        gpsLocProvider = GpsMyLocationProvider(this.applicationContext)
        val locOverlay = MyLocationNewOverlay(gpsLocProvider, map)
        // Follow mode keeps the map centred on the rider as new fixes arrive.
        locOverlay.enableFollowLocation()
        // Both icons are scaled to 100×100 px, and the 0.5/0.5 anchors centre them on the
        // location.
        val personIcon = resources.getDrawable(R.drawable.cycler, null).toBitmap(100, 100)
        locOverlay.setPersonIcon(personIcon)
        locOverlay.setPersonAnchor(0.5f, 0.5f)

        val directionArrowIcon = resources.getDrawable(R.drawable.arrow, null).toBitmap(100, 100)
        locOverlay.setDirectionIcon(directionArrowIcon)
        locOverlay.setDirectionAnchor(0.5f, 0.5f)
        locOverlay.enableMyLocation()
        map.overlays.add(locOverlay)

        // Кнопка выхода
        btnLogout = findViewById(R.id.map_btnLogout)
        btnLogout.setBackgroundResource(R.drawable.logout)
        // Clears the token so that the next onCreate goes to AuthActivity, then opens the auth
        // screen and closes this one.
        btnLogout.setOnClickListener {
            val edPrefs = PreferenceManager.getDefaultSharedPreferences(ctx)

            with (edPrefs.edit()) {
                putString("user-token", null)
                apply()
            }
            startActivity(Intent(ctx, AuthActivity::class.java))
            finish()
        }

        // Получить мою геолокацию
        btnMe = findViewById(R.id.map_btnMe)
        btnMe.setBackgroundResource(R.drawable.my_location)
        btnMe.setOnClickListener {
            // Besides refreshing the text, this uploads the totals if they have been loaded. The
            // map then flies to the fix at zoom 18 over 1000 ms, but only once a fix exists.
            updateLabels()

            if (gpsLocProvider.lastKnownLocation != null) {
                map.controller.animateTo(
                    GeoPoint(gpsLocProvider.lastKnownLocation),
                    18.0,
                    1000L
                )
            }
        }

        // Получить положение следующей точки
        btnPoint = findViewById(R.id.map_btnPoint)
        btnPoint.setBackgroundResource(R.drawable.point_location)
        btnPoint.setOnClickListener {
            if (targetPoint != null) {
                map.controller.animateTo(
                    targetPoint,
                    18.0,
                    1000L
                )
            }
        }

        // Генерация первой точки она зависит от того где находится пользователь
        thread {
            // Polls every 100 ms until the first GPS fix or the end of the screen. The first target
            // is placed around that fix, so it cannot be generated earlier.
            while (!isDestroyed) {
                if (gpsLocProvider.lastKnownLocation != null) {
                    // Map and overlay changes are posted to the UI thread. After the first target
                    // the loop breaks; later targets come only from a win or a paid move.
                    runOnUiThread {
                        map.controller.animateTo(
                            GeoPoint(gpsLocProvider.lastKnownLocation),
                            18.0,
                            1000L
                        )

                        generateNextPoint()
                    }

                    break
                }

                Thread.sleep(100)
            }
        }

        // Периодическая проверка, можно ли выиграть
        thread {
            // Checks once per second, while the screen lives, whether the rider is close enough to
            // the target.
            while (!isDestroyed) {
                Thread.sleep(1000)

                // Both continues skip the check until a target and a fix both exist. Because the
                // sleep comes first, the first check happens after 1 s.
                val tmpTargetPoint = targetPoint ?: continue
                val curPoint = gpsLocProvider.lastKnownLocation ?: continue

                val distance = countDistance(curPoint.longitude, curPoint.latitude, tmpTargetPoint.longitude, tmpTargetPoint.latitude)
                Log.d("distance", distance.toString())

                // The threshold is in km, so 0.100 means 100 m.
                if (distance < 0.100) {
                    runOnUiThread {
                        // The activity may be destroyed between posting this block and running it.
                        if (isDestroyed) return@runOnUiThread
                        Log.d("distance", "Victory")

                        sumDistance += currentDistance
                        // Keeps two decimals: 3.456 + 1.234 = 4.69.
                        sumDistance = round(sumDistance * 100) / 100
                        pointCount += targetCost

                        updateLabels()

                        val dialog = AlertDialog
                            .Builder(this)
                            .setTitle("Победа!")
                            .setMessage("Вы доехали до заданной точки и заработали $targetCost баллов")
                            .setPositiveButton("Ок") { dialog, _ ->
                                dialog.cancel()
                            }
                            .create()
                        dialog.show()

                        // The old target layer is removed before generateNextPoint appends the new
                        // one and records its new index.
                        map.overlays.removeAt(overlayIdx)
                        generateNextPoint()
                    }
                }
            }
        }
    }

    /**
     * Every label refresh also sends the current totals to the server, once its own totals have
     * been loaded, so that they are never overwritten with zeros.
     */
    private fun updateLabels() {
        lblPointCount.text = "Баллов: $pointCount"
        lblSumDistance.text = "Пройдено: ${sumDistance}км"

        if (statisticsLoaded)
            ApiParser.setStatistics(this, currentToken, pointCount, sumDistance)
    }

    /**
     * Returns false and leaves the current target unchanged when there is no fix. Otherwise it
     * picks latitude and longitude uniformly and independently inside a ±2 km box, so a target can
     * be up to about 2.83 km away at a corner.
     */
    private fun generateNextPoint(): Boolean {
        val curPoint = gpsLocProvider.lastKnownLocation ?: return false

        val curLat = curPoint.latitude
        val curLon = curPoint.longitude

        val nextLatMin = addKmToLat(curLat, -2.0)
        val nextLatMax = addKmToLat(curLat, 2.0)

        val nextLonMin = addKmToLon(curLon, curLat, -2.0)
        val nextLonMax = addKmToLon(curLon, curLat, 2.0)

        val nextLat = Random.nextDouble(nextLatMin, nextLatMax)
        val nextLon = Random.nextDouble(nextLonMin, nextLonMax)

        targetPoint = GeoPoint(nextLat, nextLon)
        currentDistance = countDistance(curLon, curLat, nextLon, nextLat)
        // Example: 1.37 km gives 13.7, which rounds to 14 points.
        targetCost = (currentDistance * 10).roundToInt()

        val overlayItem = OverlayItem(
            "Ваша цель",
            "Доберитесь до этой точки и получите в награду баллов: $targetCost",
            GeoPoint(nextLat, nextLon)
        )

        // The size is read before add, so it equals the index the new overlay will have.
        overlayIdx = map.overlays.size

        val overlay = ItemizedOverlayWithFocus(arrayListOf(overlayItem), object : ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {
            override fun onItemLongPress(i: Int, item: OverlayItem): Boolean {
                // A long press offers to move the target for 1 point. On "Да" the layer is
                // removed, the point is deducted and uploaded through updateLabels, and a new
                // target is generated around the current fix.
                val dialog = AlertDialog
                    .Builder(this@MapsActivity)
                    .setTitle("Переместить точку?")
                    .setMessage("Перемещение стоит 1 балл")
                    .setPositiveButton("Да") { dialog, _ ->
                        map.overlays.removeAt(overlayIdx)
                        pointCount -= 1
                        updateLabels()
                        generateNextPoint()

                        dialog.cancel()
                    }
                    .setNegativeButton("Нет") { dialog, _ -> dialog.cancel() }
                    .create()

                dialog.show()
                return true
            }

            override fun onItemSingleTapUp(index: Int, item: OverlayItem): Boolean {
                // The layer is looked up through overlayIdx rather than captured. A single tap
                // toggles focus on the item, and returning false leaves the event unconsumed.
                val cLayer = map.overlays[overlayIdx] as? ItemizedOverlayWithFocus<*> ?: return false

                if(cLayer.focusedItem == item)
                    cLayer.unSetFocusedItem()
                else
                    cLayer.setFocusedItem(index)

                return false
            }
        }, this.applicationContext)

        map.overlays.add(overlay)

        map.controller.animateTo(
            GeoPoint(nextLat, nextLon),
            18.0,
            1000L
        )

        return true
    }

    private fun addKmToLat(lat: Double, km: Double): Double {
        // 0.009° per km is about 1/111.11. At latitude 55.0, ±2 km gives 54.982 to 55.018.
        return lat + 0.009 * km
    }

    /**
     * The km per degree of longitude is cos(latitude) × 40000/360. At 60°, cos is 0.5, giving
     * about 55.56 km per degree, so 2 km adds about 0.036°.
     */
    private fun addKmToLon(lon: Double, lat: Double, km: Double): Double {
        return lon + 1 / (cos(Math.toRadians(lat)) * 40000 / 360) * km
    }

    /**
     * This is a flat-plane approximation in km, fit only for short distances. The parameter order
     * is lon, lat, lon, lat; a degree of longitude is cos(mean latitude) × 40000/360 km.
     */
    private fun countDistance(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
        // The mean latitude of the two points sets the east-west scale. Example: both points at
        // 60°, 0.01° of longitude apart gives 0.556 km, and 0.009° of latitude gives 1.0 km, so
        // the result is about 1.14 km.
        val kmPerLonDegree = cos(Math.toRadians((lat1 + lat2) / 2)) * 40000 / 360

        val dx = abs(lon1 - lon2) * kmPerLonDegree
        // This constant equals 40000/360 km per degree of latitude.
        val dy = abs(lat1 - lat2) * 111.11111111111111

        return sqrt(dx * dx + dy * dy)
    }

    override fun onResume() {
        super.onResume()
        //this will refresh the osmdroid configuration on resuming.
        val ctx = this
        // Reloads the osmdroid configuration from the default shared preferences that onPause
        // saved into.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx))
        map.onResume() //needed for compass, my location overlays
    }

    override fun onPause() {
        super.onPause()
        //this will save the osmdroid configuration on pausing.
        val ctx = this
        Configuration.getInstance().save(ctx, PreferenceManager.getDefaultSharedPreferences(ctx))
        map.onPause()  //needed for compass, my location overlays
    }

    /**
     * Collects only the permissions not yet granted. If the list ends up empty, no request is
     * made.
     */
    private fun requestPermissionsIfNecessary(permissions: ArrayList<String>) {
        val permissionsToRequest: ArrayList<String> = ArrayList()
        permissions.forEach { permission ->
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                // Permission is not granted
                permissionsToRequest.add(permission)
            }
        }

        if (permissionsToRequest.size > 0) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                REQUEST_PERMISSIONS_REQUEST_CODE
            )
        }
    }
}
