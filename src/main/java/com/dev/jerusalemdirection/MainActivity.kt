/*
 * Decides which screen fills the container from whether fine location is granted, and opens
 * settings from the toolbar menu. onCreate builds the one MainFragmentViewModel for this activity
 * through a factory that wires the compass, location and preference helpers. onResume and
 * onPermissionsGranted both call showScreen, which swaps PermissionFragment for MainFragment once
 * the grant exists. The system's permission results are passed to EasyPermissions, which calls
 * back into this activity's PermissionCallbacks.
 */
package com.dev.jerusalemdirection

import android.Manifest
import android.content.Context
import android.hardware.SensorManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.google.android.gms.location.LocationServices

import pub.devrel.easypermissions.EasyPermissions

/**
 * Hosts the permission, main and settings screens under the toolbar.
 */
class MainActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // MainFragment finds this instance through ViewModelProviders.of(activity).
        ViewModelProviders.of(this, object : ViewModelProvider.Factory {
            // The helpers get the application context, not the activity, because the view model
            // outlives this activity across configuration changes.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T
            {
                val context = applicationContext
                // Only MainFragmentViewModel is ever requested through this factory, which is what
                // makes the unchecked cast hold.
                return MainFragmentViewModel(Model(
                        CompassMaster(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager, Matrixer()),
                        LocationMaster(LocationServices.getFusedLocationProviderClient(context)),
                        Preferencer(context))) as T
            }
        }).get(MainFragmentViewModel::class.java)
    }

    /**
     * Also runs on coming back from the app's settings, where the permission may have been granted.
     */
    override fun onResume()
    {
        super.onResume()
        showScreen()
    }

    // Four cases. Granted with nothing or PermissionFragment shown switches to MainFragment. Not
    // granted with nothing shown shows PermissionFragment. Granted with MainFragment or
    // SettingsFragment shown changes nothing, so a resume never throws the user out of settings.
    // Not granted with something already shown also changes nothing.
    private fun showScreen()
    {
        val granted = EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val shown = supportFragmentManager.findFragmentById(R.id.container)
        if (granted && (shown == null || shown is PermissionFragment))
            show(MainFragment())
        else if (!granted && shown == null)
            show(PermissionFragment())
    }

    private fun show(fragment: Fragment)
    {
        // commit() runs the swap later on the main looper, not before this returns, which is why
        // the tests idle the looper after starting.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean
    {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId != R.id.settings)
            return super.onOptionsItemSelected(item)
        // The back stack entry lets back return to the fragment that was showing before settings
        // opened.
        supportFragmentManager.beginTransaction()
                .replace(R.id.container, SettingsFragment())
                .addToBackStack(null)
                .commit()
        supportActionBar?.setTitle(R.string.settings)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passing this activity as the receiver is what routes the result to onPermissionsGranted
        // or onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>)
    {
        // showScreen reads the real permission state, so this callback switches to the map only if
        // the grant is already recorded.
        showScreen()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>)
    {
        // PermissionFragment offers the request or the settings again on its next resume.
    }
}
