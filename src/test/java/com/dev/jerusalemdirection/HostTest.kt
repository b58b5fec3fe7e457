/*
 * Shared base for the Robolectric screen tests. Before each test it adds an accelerometer and a
 * magnetic sensor to the shadow SensorManager and makes the static LocationServices lookup return
 * one mock fused client. After each test it releases that static mock and clears LeakCanary's
 * static watcher. Subclasses call grantLocation before start when they need the main screen,
 * because start runs onResume, where the screen is chosen. locationCallback then gives them the
 * hook for feeding in location fixes.
 */
package com.dev.jerusalemdirection

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import com.squareup.leakcanary.internal.LeakCanaryInternals

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

/**
 * Plays the hosts: the device's sensors, Play services' location client, and the permission
 * state; the app itself starts as Android starts it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh mock client with no
     * recorded calls or stubs from earlier tests.
     */
    val locationClient: FusedLocationProviderClient = Mockito.mock(FusedLocationProviderClient::class.java)
    private lateinit var locationServices: MockedStatic<LocationServices>

    /**
     * A getter, so each use reads the shadow of the current test's application.
     */
    val sensorManager get() = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    @Before
    fun addHosts() {
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensorManager.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // A static mock stays active on this thread until closed. That is why removeHosts closes
        // it, since a second mockStatic of the same class fails while one is open.
        locationServices = Mockito.mockStatic(LocationServices::class.java)
        locationServices.`when`<FusedLocationProviderClient> {
            LocationServices.getFusedLocationProviderClient(Mockito.any(Context::class.java))
        }.thenReturn(locationClient)
    }

    @After
    fun removeHosts() {
        locationServices.close()
        // LeakCanary keeps its RefWatcher in a static; each test's application installs its own.
        LeakCanaryInternals.installedRefWatcher = null
    }

    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * setup() drives the activity through create, start and resume. Idling afterwards runs the
     * fragment transaction committed in onResume, so the chosen screen is present when this
     * returns.
     */
    fun start(): ActivityController<MainActivity> =
            Robolectric.buildActivity(MainActivity::class.java).setup().also { ShadowLooper.idleMainLooper() }

    /** The callback the app registered with the fused location client. */
    fun locationCallback(): LocationCallback {
        val captor = ArgumentCaptor.forClass(LocationCallback::class.java)
        // This fails unless the app has requested updates. With several requests, the captor's
        // value is the callback from the last one. The looper argument is expected to be null.
        Mockito.verify(locationClient, Mockito.atLeastOnce()).requestLocationUpdates(Mockito.any(), captor.capture(), Mockito.isNull())
        return captor.value
    }
}
