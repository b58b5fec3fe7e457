package com.dev.jerusalemdirection

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.model.LatLng

/**
 * Model exposes the compass, location, GPS and accuracy state as LiveData, and receives the GPS,
 * location-ready and accuracy callbacks itself.
 */
class Model(mCompassMaster: ICompassMaster, mLocationMaster: ILocationMaster,
            mPreferencer: IPreferencer):
        IModel, IGPSUpdatee, ILocationReadyUpdatee, IAccuracyUpdatee
{
    // Target point shared by the locations and triangle-colour LiveData built below.
    override val JERUSALEM_LOCATION = LatLng(31.778015, 35.235413)
    private val mRotationLivaData = RotationLiveData(mCompassMaster)
    private val mLocationsLivaData = LocationsLiveData(mLocationMaster, JERUSALEM_LOCATION)
    private val mAreLocationsReady = SingleLiveEvent<Boolean>()
    private val mGPSStatusLiveData = MutableLiveData<Boolean>()
    private val mAccuracy = MutableLiveData<Boolean>()
    // Must be declared after the rotation and locations LiveData, since property initialisers run
    // in order and these are passed in here.
    private val mTriangleColor = TriangleColorLiveData(mRotationLivaData, mLocationsLivaData, mPreferencer, JERUSALEM_LOCATION)

    init
    {
        // Registration comes last so no callback arrives before every LiveData field exists.
        mCompassMaster.setAccuracyUpdatee(this)
        mLocationMaster.setGpsUpdatee(this)
        mLocationMaster.setLocationReadyUpdatee(this)
    }

    override fun getRotationLiveData(): LiveData<Float> = mRotationLivaData

    override fun getLocationsLiveData(): LiveData<Coordinates> = mLocationsLivaData

    override fun getAreLocationsReady(): LiveData<Boolean> = mAreLocationsReady

    override fun getGpsStatusLiveData(): LiveData<Boolean> = mGPSStatusLiveData

    override fun getAccuracy(): LiveData<Boolean> = mAccuracy

    override fun getTriangleColor(): LiveData<TriangleColor> = mTriangleColor

    override fun locationIsReady()
    {
        // SingleLiveEvent is used for this signal, while the GPS and accuracy states below are
        // plain LiveData.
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
