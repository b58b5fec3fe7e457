/*
 * Checks the first screen after launch. Without the location permission it is PermissionFragment
 * under the app-name title. With the permission it is MainFragment with its progress bar still
 * showing, because no fix has arrived yet.
 */
package com.dev.jerusalemdirection

import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : HostTest() {
    @Test
    fun startsOnPermissionScreenWithoutPermission() {
        val activity = start().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is PermissionFragment)
        assertEquals(app.getString(R.string.app_name), activity.supportActionBar!!.title)
    }

    @Test
    fun startsOnWaitingMapWithPermission() {
        grantLocation()
        val activity = start().get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is MainFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llProgressBar).visibility)
    }
}
