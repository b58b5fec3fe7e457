/*
 * Observable state for the screen: rotation, sensor accuracy, map coordinates, triangle color, GPS
 * status, location readiness, plus Jerusalem's fixed position.
 */
package com.dev.jerusalemdirection

import androidx.lifecycle.LiveData

import com.google.android.gms.maps.model.LatLng

internal interface IModel {
    val JERUSALEM_LOCATION: LatLng
    val rotationLiveData: LiveData<Float>
    val accuracy: LiveData<Boolean>
    val locationsLiveData: LiveData<Coordinates>
    val triangleColor: LiveData<TriangleColor>
    val gpsStatusLiveData: LiveData<Boolean>
    val areLocationsReady: LiveData<Boolean>
}
