/*
 * Checks the generated view bindings. Inflating each layout gives fields bound to the views with
 * the matching ids, and binding the map layout's root as the login layout throws a
 * NullPointerException that names the missing id.
 */
package com.braritor.bicyclegame

import android.view.LayoutInflater
import com.braritor.bicyclegame.databinding.ActivityAuthBinding
import com.braritor.bicyclegame.databinding.ActivityMapsBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewBindingTest {
    /**
     * Uses the application context, so layouts inflate without any activity.
     */
    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

    @Test
    fun bindingsBindInflatedLayouts() {
        val auth = ActivityAuthBinding.inflate(inflater)
        val maps = ActivityMapsBinding.inflate(inflater)

        assertEquals(
            listOf(R.id.auth_btnAuth, R.id.auth_lblTitle, R.id.auth_lblTitle2, R.id.auth_txtAppTitle, R.id.auth_txtLogin, R.id.auth_txtPassword),
            listOf(auth.authBtnAuth, auth.authLblTitle, auth.authLblTitle2, auth.authTxtAppTitle, auth.authTxtLogin, auth.authTxtPassword).map { it.id }
        )
        // Each field's view id must equal the R.id of the same name, in the same order as the
        // lists.
        assertEquals(
            listOf(R.id.map_btnLogout, R.id.map_btnMe, R.id.map_btnPoint, R.id.map_lblPointCount, R.id.map_lblSumDistance, R.id.map_map),
            listOf(maps.mapBtnLogout, maps.mapBtnMe, maps.mapBtnPoint, maps.mapLblPointCount, maps.mapLblSumDistance, maps.mapMap).map { it.id }
        )
    }

    @Test
    fun missingViewIsNamed() {
        val error = assertThrows(NullPointerException::class.java) {
            // The map layout has no auth_ views, so binding it as the login layout must fail.
            ActivityAuthBinding.bind(ActivityMapsBinding.inflate(inflater).root)
        }

        assertEquals("Missing required view with ID: com.braritor.bicyclegame:id/auth_btnAuth", error.message)
    }
}
