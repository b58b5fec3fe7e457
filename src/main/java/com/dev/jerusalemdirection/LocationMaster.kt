/*
 * Bridges fused location provider callbacks to three receivers. resumeUpdates removes any earlier
 * registration, clears the ready flag, and then requests updates every second at balanced power.
 * Each result is forwarded as a LatLng. The first fix after a resume with non-zero latitude and
 * longitude also triggers locationIsReady. Availability changes become gpsFound or gpsLost. All
 * three lateinit receivers must be set before resumeUpdates runs.
 */
package com.dev.jerusalemdirection

import android.annotation.SuppressLint

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng

internal class LocationMaster(private val mFusedLocationClient: FusedLocationProviderClient) : LocationCallback(),
        ILocationMaster {
    override lateinit var locationUpdatee: ILocationUpdatee
    override lateinit var gpsUpdatee: IGPSUpdatee
    override lateinit var locationReadyUpdatee: ILocationReadyUpdatee
    private val mLocationRequest: LocationRequest = LocationRequest()
    /**
     * Cleared in resumeUpdates, so readiness is reported again after every pause and resume cycle.
     */
    private var wasLocationReadyUpdated = false

    init {
        mLocationRequest.interval = 1000
        // With the interval and fastest interval both at 1000 ms, updates aim for one per second.
        mLocationRequest.fastestInterval = 1000
        mLocationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    }

    override fun onLocationResult(locationResult: LocationResult?) {
        super.onLocationResult(locationResult)
        val location = LatLng(locationResult?.lastLocation!!.latitude,
                locationResult.lastLocation!!.longitude)
        locationUpdatee.onLocationChanged(location)

        // Report readiness once per resume, on the first non-zero fix
        if (location.latitude != 0.0 && location.longitude != 0.0 && !wasLocationReadyUpdated) {
            wasLocationReadyUpdated = true
            locationReadyUpdatee.locationIsReady()
        }
    }

    // Location availability stands for the GPS signal.
    override fun onLocationAvailability(availability: LocationAvailability?) =
            if (availability!!.isLocationAvailable) gpsUpdatee.gpsFound() else gpsUpdatee.gpsLost()

    /**
     * The caller must hold location permission before resuming; the lint check is suppressed here,
     * not enforced.
     */
    @SuppressLint("MissingPermission")
    override fun resumeUpdates() {
        // Removes any existing registration of this same callback first, so a repeated resume
        // leaves a single active request.
        pauseUpdates()
        wasLocationReadyUpdated = false
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, this, null)
    }

    override fun pauseUpdates() {
        mFusedLocationClient.removeLocationUpdates(this)
    }
}
