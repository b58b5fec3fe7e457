/*
 * Drives the main screen with fake fixes, sensor readings and a mocked GoogleMap, and checks the
 * map calls and snackbars that result. Setup stubs the bitmap and camera factories, grants
 * location and starts on MainFragment. fix feeds a location through the captured callback.
 * mapReady hands the mock map to the fragment after a fix. heading sends readings for a flat phone
 * turned to an azimuth. The capture helpers read back the latest polyline and camera bounds the
 * app asked for.
 */
package com.dev.jerusalemdirection

import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.preference.PreferenceManager

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.mockito.ArgumentCaptor
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper

import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

class MainScreenTest : HostTest() {
    private val jerusalem = LatLng(31.778015, 35.235413)
    private val telAviv = LatLng(32.0853, 34.7818)
    private val newYork = LatLng(40.7128, -74.0060)
    private val honolulu = LatLng(21.3069, -157.8583)
    /**
     * Kept for the whole test, so verifications see every map call made since onMapReady.
     */
    private val map = mock(GoogleMap::class.java)
    private val jerusalemMarker = mock(Marker::class.java)
    private val triMarker = mock(Marker::class.java)
    private val greenHue = mock(BitmapDescriptor::class.java)
    private val triIcon = mock(BitmapDescriptor::class.java)
    private val greenIcon = mock(BitmapDescriptor::class.java)
    private lateinit var bitmaps: MockedStatic<BitmapDescriptorFactory>
    private lateinit var cameras: MockedStatic<CameraUpdateFactory>
    private lateinit var activity: MainActivity

    @Before
    fun startOnMainScreen() {
        bitmaps = Mockito.mockStatic(BitmapDescriptorFactory::class.java)
        // The static factories need a real map SDK, so each icon the app asks for is returned as a
        // distinct mock. The tests can then tell the plain triangle from the green one by
        // identity.
        bitmaps.`when`<BitmapDescriptor> { BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN) }.thenReturn(greenHue)
        bitmaps.`when`<BitmapDescriptor> { BitmapDescriptorFactory.fromResource(R.drawable.tri) }.thenReturn(triIcon)
        bitmaps.`when`<BitmapDescriptor> { BitmapDescriptorFactory.fromResource(R.drawable.trigreen) }.thenReturn(greenIcon)
        cameras = Mockito.mockStatic(CameraUpdateFactory::class.java)
        Mockito.`when`(map.uiSettings).thenReturn(mock(UiSettings::class.java))
        // Consecutive stubbing: the first addMarker call returns jerusalemMarker and the second
        // returns triMarker. The checks on those two mocks therefore depend on the app adding the
        // Jerusalem marker first.
        Mockito.`when`(map.addMarker(Mockito.any())).thenReturn(jerusalemMarker, triMarker)
        // thenAnswer makes a new Polyline mock on each call, so every line drawn is a separate
        // object.
        Mockito.`when`(map.addPolyline(Mockito.any())).thenAnswer { mock(Polyline::class.java) }
        grantLocation()
        activity = start().get()
    }

    @After
    fun closeFactories() {
        bitmaps.close()
        cameras.close()
    }

    private fun fix(place: LatLng) {
        // Only latitude and longitude are set. Accuracy, time and the other fields keep the
        // defaults of a new Location.
        val location = Location("fused").apply { latitude = place.latitude; longitude = place.longitude }
        locationCallback().onLocationResult(LocationResult.create(listOf(location)))
        // Runs whatever the callback posted to the main thread, so the view reflects the fix
        // before the assertions.
        ShadowLooper.idleMainLooper()
    }

    private fun mapReady(place: LatLng) {
        fix(place)
        (activity.supportFragmentManager.findFragmentById(R.id.container) as MainFragment).onMapReady(map)
    }

    private fun sensor(type: Int) = sensorManager.getSensorList(type)[0]

    /** A flat phone whose top points [azimuth] degrees clockwise from magnetic north. */
    private fun heading(azimuth: Double) {
        // A heading of 90 sends a field of (-30, 0, -40). With the top pointing east, magnetic
        // north lies along the phone's negative x axis.
        val r = Math.toRadians(azimuth)
        // Gravity straight along +z in device coordinates means the phone lies flat, face up.
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensor(Sensor.TYPE_ACCELEROMETER), floatArrayOf(0f, 0f, 9.81f)).build())
        // Enough readings to fill the compass's moving average.
        repeat(60) {
            // The horizontal field of strength 30 is rotated by the azimuth, and the -40 vertical
            // part points down into the ground as the z axis points up.
            sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensor(Sensor.TYPE_MAGNETIC_FIELD),
                    floatArrayOf((-30 * sin(r)).toFloat(), (30 * cos(r)).toFloat(), -40f)).build())
        }
        ShadowLooper.idleMainLooper()
    }

    private fun lastCamera(): LatLngBounds {
        val bounds = ArgumentCaptor.forClass(LatLngBounds::class.java)
        // The camera factory is mocked, so each call only records its bounds and returns null,
        // which the mocked map accepts. Only bounds built with zero padding are captured, and the
        // value is the last one.
        cameras.verify({ CameraUpdateFactory.newLatLngBounds(bounds.capture(), Mockito.eq(0)) }, Mockito.atLeastOnce())
        return bounds.value
    }

    private fun lastLine(): PolylineOptions {
        val line = ArgumentCaptor.forClass(PolylineOptions::class.java)
        // Returns the most recent polyline, which is the line for the latest fix.
        verify(map, Mockito.atLeastOnce()).addPolyline(line.capture())
        return line.value
    }

    private fun snackbarShows(text: Int): Boolean {
        // Advances the main looper clock by two seconds, so snackbar show and hide animations have
        // finished before the view tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        fun texts(view: View): List<String> = when {
            // isShown is false if the view or any ancestor is hidden, so a dismissed snackbar
            // whose view still exists does not count.
            view is TextView && view.id == R.id.snackbar_text && view.isShown -> listOf(view.text.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
        return activity.getString(text) in texts(activity.window.decorView)
    }

    @Test
    fun waitsForTheFirstNonZeroFix() {
        val progressBar = activity.findViewById<View>(R.id.llProgressBar)
        assertEquals(View.VISIBLE, progressBar.visibility)
        // A fix at exactly 0,0 leaves the screen waiting, as the progress bar check after it
        // shows.
        fix(LatLng(0.0, 0.0))
        assertEquals(View.VISIBLE, progressBar.visibility)
        fix(telAviv)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun mapShowsJerusalemLineTriangleAndCameraForEachFix() {
        mapReady(telAviv)
        val markers = ArgumentCaptor.forClass(MarkerOptions::class.java)
        // The count of two means later fixes only move the triangle marker and never add new
        // markers.
        verify(map, Mockito.times(2)).addMarker(markers.capture())
        assertEquals(jerusalem, markers.allValues[0].position)
        assertEquals(greenHue, markers.allValues[0].icon)
        assertEquals(triIcon, markers.allValues[1].icon)
        verify(jerusalemMarker).showInfoWindow()
        verify(map.uiSettings).setAllGesturesEnabled(false)
        val screen = DisplayMetrics().also { activity.windowManager.defaultDisplay.getMetrics(it) }
        // Each side of the map is padded by a tenth of the screen. On a 1080 by 1920 screen that
        // is 108 pixels left and right and 192 top and bottom.
        verify(map).setPadding(screen.widthPixels / 10, screen.heightPixels / 10, screen.widthPixels / 10, screen.heightPixels / 10)

        // The line runs from the fix to Jerusalem, in that order.
        assertEquals(listOf(telAviv, jerusalem), lastLine().points)
        assertEquals(Color.BLUE, lastLine().color)
        verify(triMarker).position = telAviv
        val near = lastCamera()
        assertTrue(near.contains(jerusalem) && near.contains(telAviv))

        // Farther than 4,750 km: a box about 134 km wide around the fix, without Jerusalem.
        fix(newYork)
        assertEquals(listOf(newYork, jerusalem), lastLine().points)
        verify(triMarker).position = newYork
        val box = lastCamera()
        assertTrue(box.contains(newYork) && !box.contains(jerusalem))
        assertEquals(newYork.latitude, box.center.latitude, 0.01)
        assertEquals(1.21, box.northeast.latitude - box.southwest.latitude, 0.02)
    }

    @Test
    fun compassTurnsTheTriangle() {
        mapReady(telAviv)
        // A heading of 270 is reported as a rotation of -90, the same direction as a signed angle.
        heading(270.0)
        val rotation = ArgumentCaptor.forClass(Float::class.java)
        // With several rotation updates, the captor keeps the last one, the value after all 60
        // readings.
        verify(triMarker, Mockito.atLeastOnce()).rotation = rotation.capture()
        assertEquals(-90f, rotation.value, 0.5f)
    }

    @Test
    fun triangleTurnsGreenOnTheBearingTheSettingsChoose() {
        // From New York the rhumb line heads 95.8 degrees, the great circle 54.1.
        mapReady(newYork)
        heading(54.1)
        // Green is only checked for at 54.1 here, so the test needs the default setting to be the
        // rhumb line.
        verify(triMarker, never()).setIcon(greenIcon)
        heading(95.8)
        verify(triMarker).setIcon(greenIcon)
        // From Honolulu, more than 180 degrees of longitude east of Jerusalem, the rhumb line heads west (274.0).
        fix(honolulu)
        // Drops the calls made while the phone was at New York, so only the icon changes after the
        // Honolulu fix are checked.
        Mockito.clearInvocations(triMarker)
        heading(274.0)
        verify(triMarker).setIcon(greenIcon)

        // Writes the two keys the settings screen uses. commit() saves them at once, before the
        // next readings arrive.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rl", false).putBoolean("gcl", true).commit()
        Mockito.clearInvocations(triMarker)
        heading(54.1)
        // An in-order check: after the switch the triangle must first be set plain and later
        // green. Other calls before, between or after these do not matter.
        val order = Mockito.inOrder(triMarker)
        order.verify(triMarker).setIcon(triIcon)
        order.verify(triMarker).setIcon(greenIcon)
    }

    @Test
    fun gpsSnackbarShowsWhileLocationIsUnavailable() {
        val availability = mock(LocationAvailability::class.java)
        // An unstubbed mock's isLocationAvailable returns false, so this first call reports the
        // location as lost.
        locationCallback().onLocationAvailability(availability)
        assertTrue(snackbarShows(R.string.gps_signal_lost))
        Mockito.`when`(availability.isLocationAvailable).thenReturn(true)
        locationCallback().onLocationAvailability(availability)
        assertFalse(snackbarShows(R.string.gps_signal_lost))
    }

    @Test
    fun accuracySnackbarShowsWhileEitherSensorIsUnreliable() {
        mapReady(telAviv)
        // single() also checks that exactly one listener is registered, and that one listener
        // receives both sensor types.
        val compass = sensorManager.listeners.single()
        compass.onAccuracyChanged(sensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_STATUS_UNRELIABLE)
        assertTrue(snackbarShows(R.string.inter_string))
        compass.onAccuracyChanged(sensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        assertFalse(snackbarShows(R.string.inter_string))
        // NO_CONTACT on the other sensor must show the warning again, just as UNRELIABLE did on
        // the accelerometer.
        compass.onAccuracyChanged(sensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_STATUS_NO_CONTACT)
        assertTrue(snackbarShows(R.string.inter_string))
    }
}
