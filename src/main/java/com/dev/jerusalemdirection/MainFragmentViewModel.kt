/*
 * Exposes the model's Jerusalem position and its LiveData feeds to the fragment.
 */
package com.dev.jerusalemdirection

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.google.android.gms.maps.model.LatLng

/**
 * Each property is read once at construction, so the fragment observes the same LiveData objects
 * the model holds.
 */
internal class MainFragmentViewModel(mModel: IModel) : ViewModel() {


    val JERUSALEM_LOCATION: LatLng = mModel.JERUSALEM_LOCATION
    val rotationLiveData: LiveData<Float> = mModel.rotationLiveData
    val locationsLiveData: LiveData<Coordinates> = mModel.locationsLiveData
    val areLocationsReady: LiveData<Boolean> = mModel.areLocationsReady
    val gpsStatusLiveData: LiveData<Boolean> = mModel.gpsStatusLiveData
    val accuracy: LiveData<Boolean> = mModel.accuracy
    val triangleColor: LiveData<TriangleColor> = mModel.triangleColor
}
