package com.dev.jerusalemdirection

import androidx.lifecycle.LiveData

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.SphericalUtil

internal class LocationsLiveData(private val mLocationMaster: ILocationMaster,
                                 private val mJerusalemLocation: LatLng) :
        LiveData<Coordinates>(), ILocationUpdatee {

    init {
        // Takes over the master's location receiver at construction, which satisfies its lateinit
        // before onActive can resume updates.
        mLocationMaster.locationUpdatee = this
    }

    /**
     * LiveData calls this when the number of active observers goes from zero to one, so location
     * updates run only while someone is watching.
     */
    override fun onActive() {
        mLocationMaster.resumeUpdates()
    }

    override fun onLocationChanged(location: LatLng) {
        // The map centre is the plain average of the device and Jerusalem positions, and the
        // bounds come from calculateBounds.
        value = Coordinates(location, computeCentroid(listOf(location, mJerusalemLocation)),
                calculateBounds(location))
    }

    /**
     * Called when the last active observer goes away, which stops location requests.
     */
    override fun onInactive() {
        mLocationMaster.pauseUpdates()
    }

    /**
     * Arithmetic mean of latitudes and longitudes taken separately. For example, (10, 20) and (30,
     * 40) give (20, 30). Here the list always holds two points, so n is never zero.
     */
    private fun computeCentroid(points: List<LatLng>) : LatLng {
        var latitude = 0.0
        var longitude = 0.0
        val n = points.size

        for (point in points) {
            latitude += point.latitude
            longitude += point.longitude
        }

        return LatLng(latitude / n, longitude / n)
    }

    private fun calculateBounds(location: LatLng): LatLngBounds {
        // The distance is in metres along the sphere.
        val distance = SphericalUtil.computeDistanceBetween(location, mJerusalemLocation)
        // A zero-metre offset returns the device location itself, so ne and sw coincide, and the
        // box starts as a single point before including Jerusalem.
        val ne = SphericalUtil.computeOffset(location, 0.0, 45.0)
        val sw = SphericalUtil.computeOffset(location, 0.0, 225.0)
        // Expands the box just enough to contain both the device and Jerusalem.
        val bounds = LatLngBounds(sw, ne).including(mJerusalemLocation)

        // When far away, show only the area around the current location
        return if (distance > 4750000) {
            // An offset of 95 km toward 45 and 225 degrees moves about 67 km north and east, and
            // the same south and west. That gives a box roughly 134 km on each side, centred on
            // the device, with Jerusalem left out.
            val ne2 = SphericalUtil.computeOffset(location, 95000.0, 45.0)
            val sw2 = SphericalUtil.computeOffset(location, 95000.0, 225.0)
            LatLngBounds(sw2, ne2)
        } else {
            bounds
        }
    }

    @Suppress("unused")
    private fun adjustBoundsForMaxZoomLevel(b: LatLngBounds, neededZoom: Float): LatLngBounds {
        val southWest = b.southwest
        val northEast = b.northeast
        val differenceOfLat = Math.abs(southWest.latitude - northEast.latitude)
        val differenceOfLng = Math.abs(southWest.longitude - northEast.longitude)
        var returnBounds = b

        when {
            differenceOfLat < neededZoom -> {
                val latShift: Double = neededZoom - differenceOfLat / 2
                val swLat = southWest.latitude - latShift
                val swL = LatLng(swLat, southWest.longitude)

                val neLat = northEast.latitude + latShift
                val neL = LatLng(neLat, northEast.longitude)
                returnBounds = LatLngBounds(swL, neL)
            }

            differenceOfLng < neededZoom -> {
                val lngShift: Double = neededZoom - differenceOfLng / 2
                val swL = LatLng(southWest.latitude, southWest.longitude - lngShift)
                val neL = LatLng(northEast.latitude, northEast.longitude + lngShift)
                returnBounds = LatLngBounds(swL, neL)
            }
        }
        return returnBounds
    }
}
