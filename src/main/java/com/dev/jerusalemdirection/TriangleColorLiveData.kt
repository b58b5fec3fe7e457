/*
 * Turns device rotation and current location into a triangle color that signals when the heading
 * points toward the stored target location. Whenever either source emits, it computes the bearing
 * to the target (rhumb line or great circle, as the preference says) and compares it with the
 * rotation. Within 10 degrees it emits GREEN on entering, WHITE on leaving and ASIS otherwise. The
 * inside flag remembers whether the last reading was within the window.
 */
package com.dev.jerusalemdirection

import androidx.lifecycle.MediatorLiveData
import com.google.android.gms.maps.model.LatLng
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.tan

internal class TriangleColorLiveData(
    rotationLiveData: RotationLiveData,
    locationsLiveData: LocationsLiveData,
    private val mPreferencer: IPreferencer,
    private val mJerusalemLocation: LatLng
) : MediatorLiveData<TriangleColor>() {

    private var inside = false

    init {
        addSource(rotationLiveData) {
            // Each source needs the other to already hold a value, since !! throws on null.
            this.value = getTriangleColor(it, locationsLiveData.value!!.currentLocation)
        }
        addSource(locationsLiveData) {
            this.value = getTriangleColor(rotationLiveData.value!!, it.currentLocation)
        }
    }

    override fun onActive() {
        super.onActive()
        // Clearing the flag means the first reading within the window after reactivation emits
        // GREEN again.
        inside = false
    }

    private fun getTriangleColor(rotation: Float, location: LatLng): TriangleColor {
        val angle = bearingBetweenTwoCoordinates(location)
        // Example: rotation 90 and bearing 30 give 420, which folds to abs(360 - 420) = 60;
        // rotation 5 and bearing 355 give 10.
        var bending = abs(rotation - angle + 360)
        if (bending > 180)
            bending = abs(360 - bending)
        // GREEN is emitted only on the transition into the window, not on every reading inside it.
        if (!inside) {
            if (bending < 10) {
                inside = true
                return TriangleColor.GREEN
            }
            return TriangleColor.ASIS
        }
        if (bending < 10) {
            return TriangleColor.ASIS
        }
        // Leaving the window emits WHITE once and rearms the GREEN transition.
        inside = false
        return TriangleColor.WHITE
    }

    private fun bearingBetweenTwoCoordinates(fromLatLng: LatLng): Double {
        val angle: Double
        if (mPreferencer.isRhumbLine()) {
            // Rhumb line bearing in degrees, normalized to [0, 360)
            val dPhi = ln(
                tan(Math.toRadians(mJerusalemLocation.latitude / 2) + Math.PI / 4) /
                        tan(Math.toRadians(fromLatLng.latitude / 2) + Math.PI / 4)
            )
            var dLon =
                Math.toRadians(mJerusalemLocation.longitude) - Math.toRadians(fromLatLng.longitude)
            // The rhumb line takes the shorter way in longitude, e.g. 193 degrees east becomes 167 west.
            if (abs(dLon) > Math.PI)
                dLon = if (dLon > 0) dLon - 2 * Math.PI else dLon + 2 * Math.PI
            // atan2 with east difference first gives an angle from north, positive eastward, in
            // radians.
            angle = atan2(dLon, dPhi)
            return if (angle < 0) {
                angle * (180 / Math.PI) + 360
            } else angle * (180 / Math.PI)
        }
        // Great circle initial bearing in degrees
        val latitude1 = fromLatLng.latitude / 360 * 2 * Math.PI
        val longitude1 = fromLatLng.longitude / 360 * 2 * Math.PI
        val latitude2 = mJerusalemLocation.latitude / 360 * 2.0 * Math.PI
        val longitude2 = mJerusalemLocation.longitude / 360 * 2.0 * Math.PI
        val longDiff = longitude2 - longitude1
        val y = sin(longDiff) * cos(latitude2)
        val x = cos(latitude1) * sin(latitude2) - sin(latitude1) * cos(latitude2) * cos(longDiff)
        // For example, atan2 returning -π/2 gives -90 degrees, which becomes 270.
        var bearing = atan2(y, x) / (2 * Math.PI) * 360
        if (bearing < 0)
            bearing += 360
        return bearing
    }
}
