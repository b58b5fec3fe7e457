/*
 * One map update: the device position, the centre for the map, and the camera bounds.
 */
package com.dev.jerusalemdirection

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

data class Coordinates(val currentLocation: LatLng, val mapCenter: LatLng, val bounds: LatLngBounds)
