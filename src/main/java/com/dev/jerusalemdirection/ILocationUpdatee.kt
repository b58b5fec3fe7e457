/*
 * Receives each new device position as a latitude and longitude pair.
 */
package com.dev.jerusalemdirection

import com.google.android.gms.maps.model.LatLng

internal interface ILocationUpdatee {
    fun onLocationChanged(location: LatLng)
}
