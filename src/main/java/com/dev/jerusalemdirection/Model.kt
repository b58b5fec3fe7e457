/*
 * Wraps the compass, location source and preferences into LiveData streams for observers, and
 * receives GPS, location-ready and accuracy callbacks from those sources. The rotation, location
 * and triangle-color streams are built from the sources. The other three are set directly by this
 * object's callback methods. Observers only get read-only LiveData views of the mutable fields.
 */
package com.dev.jerusalemdirection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.model.LatLng

internal class Model(mCompassMaster: ICompassMaster, mLocationMaster: ILocationMaster,
            mPreferencer: IPreferencer):
        IModel, IGPSUpdatee, ILocationReadyUpdatee, IAccuracyUpdatee
{
    override val JERUSALEM_LOCATION = LatLng(31.778015, 35.235413)
    private val mRotationLiveData = RotationLiveData(mCompassMaster)
    private val mLocationsLiveData = LocationsLiveData(mLocationMaster, JERUSALEM_LOCATION)
    private val mAreLocationsReady = SingleLiveEvent<Boolean>()
    // Starts with no value, so observers see nothing until the first gpsLost or gpsFound call.
    private val mGPSStatusLiveData = MutableLiveData<Boolean>()
    private val mAccuracy = MutableLiveData<Boolean>()
    // Must stay below the rotation and location fields, because initializers run in declaration
    // order and both are passed in here.
    private val mTriangleColor = TriangleColorLiveData(mRotationLiveData, mLocationsLiveData, mPreferencer, JERUSALEM_LOCATION)

    init
    {
        // The callbacks below set values through LiveData's value setter, so the sources must call
        // them on the main thread.
        mCompassMaster.accuracyUpdatee = this
        mLocationMaster.gpsUpdatee = this
        mLocationMaster.locationReadyUpdatee = this
    }

    override val rotationLiveData: LiveData<Float> get() = mRotationLiveData

    override val locationsLiveData: LiveData<Coordinates> get() = mLocationsLiveData

    override val areLocationsReady: LiveData<Boolean> get() = mAreLocationsReady

    override val gpsStatusLiveData: LiveData<Boolean> get() = mGPSStatusLiveData

    override val accuracy: LiveData<Boolean> get() = mAccuracy

    override val triangleColor: LiveData<TriangleColor> get() = mTriangleColor

    override fun locationIsReady()
    {
        mAreLocationsReady.value = true
    }

    override fun gpsLost()
    {
        mGPSStatusLiveData.value = false
    }

    override fun gpsFound()
    {
        mGPSStatusLiveData.value = true
    }

    override fun onAccuracyChanged(accurate: Boolean)
    {
        mAccuracy.value = accurate
    }
}
