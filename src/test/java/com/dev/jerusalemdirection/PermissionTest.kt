/*
 * Checks both ways PermissionFragment's button leads to the map, and that leak watching sees
 * PermissionFragment once its view is destroyed. When the system would show a rationale, the
 * button explains first and then asks. The grant then goes through onRequestPermissionsResult.
 * After a permanent denial, the button opens the app's details screen in system settings, and the
 * grant is picked up when the activity resumes.
 */
package com.dev.jerusalemdirection

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.squareup.leakcanary.RefWatcher
import com.squareup.leakcanary.internal.LeakCanaryInternals

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

class PermissionTest : HostTest() {
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION

    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)

    private fun MainActivity.button() = findViewById<Button>(R.id.btnPermission)

    @Test
    fun buttonAsksForThePermissionAndTheGrantShowsTheMap() {
        // With the rationale flag set, the button asks for the permission. Without it, as in the
        // next test, the button offers settings.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(fine, true)
        val activity = start().get()
        assertEquals(app.getString(R.string.allow), activity.button().text)
        activity.button().performClick()
        ShadowLooper.idleMainLooper()
        // EasyPermissions first explains why, then asks.
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.please_allow_access_to_your_phone_s_gps_receiver),
                rationale.findViewById<TextView>(android.R.id.message)!!.text.toString())
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(fine), request.requestedPermissions.toList())

        // The grant has to be recorded before the result arrives, because showScreen checks the
        // real permission state and not the result array.
        grantLocation()
        // Passes the request code from the captured request, so EasyPermissions treats this as the
        // answer to its own request.
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_GRANTED))
        ShadowLooper.idleMainLooper()
        assertTrue(activity.shown() is MainFragment)
    }

    @Test
    fun afterPermanentDenialTheButtonOpensTheAppSettings() {
        val controller = start()
        val activity = controller.get()
        assertEquals(app.getString(R.string.launch_settings), activity.button().text)
        activity.button().performClick()
        // Clicking only starts the settings intent. Nothing changes on screen until the user comes
        // back.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", app.packageName, null), settings.data)

        controller.pause().stop()
        grantLocation()
        // The same activity instance is stopped and restarted, not recreated, so onResume runs
        // showScreen with PermissionFragment still shown.
        controller.restart().start().resume()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.shown() is MainFragment)
    }

    @Test
    fun leakWatchGetsEachFragmentWhoseViewIsDestroyed() {
        val watcher = (app as MyCustomApplication).refWatcher
        assertNotSame(RefWatcher.DISABLED, watcher)
        assertSame(LeakCanaryInternals.installedRefWatcher, watcher)
        // Reads the watcher's private set of keys it has not yet seen released. The size checks
        // below count entries in this set object.
        val watched = RefWatcher::class.java.getDeclaredField("retainedKeys").apply { isAccessible = true }.get(watcher) as Set<*>

        val controller = start()
        // Starting on PermissionFragment destroys no fragment view, so nothing is watched yet.
        assertTrue(watched.isEmpty())
        grantLocation()
        // Pausing and resuming reruns showScreen, which now finds the grant and replaces
        // PermissionFragment.
        controller.pause().resume()
        ShadowLooper.idleMainLooper()
        // PermissionFragment gave way to MainFragment, and its view was destroyed.
        assertEquals(1, watched.size)
    }
}
