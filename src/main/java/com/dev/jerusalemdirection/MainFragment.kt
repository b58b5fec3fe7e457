/*
 * Shows a map that, once the view model reports locations ready, draws a fixed green marker at the
 * Jerusalem position, a blue line from the current location to it, and a triangle marker at the
 * current location. The triangle turns with the rotation feed and changes icon with the color
 * feed. onViewCreated builds the snackbars and subscribes to the readiness, GPS and accuracy
 * flags. The map is requested only after a readiness emission; onMapReady then sets up the map and
 * subscribes to the location, rotation and color feeds.
 */
package com.dev.jerusalemdirection

import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.snackbar.Snackbar

class MainFragment : BaseFragment(), OnMapReadyCallback {

    /**
     * Set only in onMapReady, like triMarker and mPolyline; reading any of these before the map is
     * ready throws UninitializedPropertyAccessException.
     */
    private lateinit var mMap: GoogleMap
    private lateinit var mMapFragment: SupportMapFragment
    private lateinit var mLLProgressBar: LinearLayout
    private lateinit var triMarker: Marker
    private lateinit var mGPSSnackbar: Snackbar
    private lateinit var mCompassAccuracySnackbar: Snackbar
    private lateinit var mViewModel: MainFragmentViewModel
    private lateinit var mPolyline: Polyline

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mGPSSnackbar = Snackbar.make(view.findViewById<RelativeLayout>(R.id.rlMainFragment), getString(R.string.gps_signal_lost), Snackbar.LENGTH_INDEFINITE)
        mCompassAccuracySnackbar = Snackbar.make(view.findViewById<RelativeLayout>(R.id.rlMainFragment), resources.getString(R.string.inter_string), Snackbar.LENGTH_INDEFINITE)
        // Allows up to five lines so the longer accuracy message is not cut off.
        mCompassAccuracySnackbar.view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
        mMapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mLLProgressBar = view.findViewById(R.id.llProgressBar)

        // Scoped to the activity, so the fragment shares the instance with anything else using
        // that activity; the double bang throws if the fragment is not attached.
        mViewModel = ViewModelProviders.of(activity!!).get(MainFragmentViewModel::class.java)
        // This observer does nothing itself; it only keeps the location LiveData actively observed
        // before the map exists, and the handler that draws is added in onMapReady.
        mViewModel.locationsLiveData.observe(viewLifecycleOwner, Observer { } )
        //calling onMapReadyCallback when location is known
        mViewModel.areLocationsReady.observe(viewLifecycleOwner, Observer {
            // Any emission, true or false, requests the map and hides the progress bar.
            mMapFragment.getMapAsync(this)
            mLLProgressBar.visibility = View.GONE
        })

        // bubble notification on GPS signal
        mViewModel.gpsStatusLiveData.observe(viewLifecycleOwner, Observer {
            // A null or false status shows the indefinite snackbar; only true dismisses it, and
            // the accuracy flag below follows the same rule.
            if (it == true)
                mGPSSnackbar.dismiss()
            else
                mGPSSnackbar.show()
        })

        //bubble notification on accuracy change
        mViewModel.accuracy.observe(viewLifecycleOwner, Observer {
            if (it == true)
                mCompassAccuracySnackbar.dismiss()
            else
                mCompassAccuracySnackbar.show()
        })
    }

    override fun onMapReady(gmMap: GoogleMap?) {
        mMap = gmMap!!
        val dm = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(dm)

        val height = dm.heightPixels
        val width = dm.widthPixels
        // Pads each side by a tenth of the screen. For example, 1080x1920 gives 108 px left and
        // right and 192 px top and bottom, so the bounds later fitted with zero padding still keep
        // a margin.
        val widthPadding = (width / 10)
        val heightPadding = (height / 10)

        mMap.setPadding(widthPadding, heightPadding, widthPadding, heightPadding)
        mMap.mapType = GoogleMap.MAP_TYPE_NORMAL

        try {
            // Throws SecurityException when location permission is missing; the map then runs
            // without the my-location layer.
            mMap.isMyLocationEnabled = true
        } catch (ex: SecurityException) { // do nothing
        }

        mMap.uiSettings.isCompassEnabled = false
        // With gestures off, the camera moves only when the location observer moves it.
        mMap.uiSettings.setAllGesturesEnabled(false)
        mMap.uiSettings.isMapToolbarEnabled = false
        mMap.uiSettings.isMyLocationButtonEnabled = false
        mMap.uiSettings.isZoomControlsEnabled = false


        //add Jerusalem marker and show info window
        val markerOptions = MarkerOptions()
            .flat(false)
            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))

        // The title starts with a left-to-right mark.
        val myMarker: Marker =
            mMap.addMarker(markerOptions.position(mViewModel.JERUSALEM_LOCATION).title("\u200E" + getString(R.string.jerusalem_marker_string)).draggable(false))

        myMarker.showInfoWindow()
        mMap.setOnMapClickListener(null)
        // Map clicks and marker clicks both reopen the Jerusalem info window.
        mMap.setOnMapClickListener(GoogleMap.OnMapClickListener { myMarker.showInfoWindow() })
        mMap.setOnMarkerClickListener(null)
        // Returning true consumes the marker click, so the map's default marker handling does not
        // run.
        mMap.setOnMarkerClickListener(GoogleMap.OnMarkerClickListener { myMarker.showInfoWindow(); true })

        //blue line to Jerusalem
        mPolyline = mMap.addPolyline(PolylineOptions())

        //add triangle marker to follow location
        triMarker = mMap.addMarker(
            MarkerOptions()
                .flat(false)
                .position(LatLng(0.0, 0.0))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.tri)).draggable(false)
        )

        //calling every fetch time
        mViewModel.locationsLiveData.observe(viewLifecycleOwner, Observer { coordinates ->
            mPolyline.remove()
            // Each fix replaces the line: the old one is removed and a new one is drawn from the
            // current location to Jerusalem. The first remove hits the empty placeholder line
            // added above.
            mPolyline = mMap.addPolyline(
                PolylineOptions()
                    .add(coordinates.currentLocation)
                    .add(mViewModel.JERUSALEM_LOCATION)
                    .width(4.5f).color(Color.BLUE)
            )
            // The triangle starts at 0,0 and jumps here on the first fix.
            triMarker.position = coordinates.currentLocation
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(coordinates.bounds, 0))
        })

        //calling when moving
        mViewModel.rotationLiveData.observe(viewLifecycleOwner, Observer {
            // Marker rotation is in degrees clockwise; the value is applied unchanged.
            triMarker.rotation = it
        })

        mViewModel.triangleColor.observe(viewLifecycleOwner, Observer {
            // Other TriangleColor values leave the current icon as it is.
            if (it == TriangleColor.GREEN) {
                triMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.trigreen))
            }
            if (it == TriangleColor.WHITE) {
                triMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tri))
            }
        })
    }
}
