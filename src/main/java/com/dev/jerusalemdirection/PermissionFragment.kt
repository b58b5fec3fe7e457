/*
 * Shows a screen with one button that asks for fine-location access, and chooses the button's
 * action each time the fragment resumes. If the permission was permanently denied, the button
 * opens this app's details page in system settings. Otherwise it requests the permission through
 * EasyPermissions with an explanation message.
 */
package com.dev.jerusalemdirection

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import pub.devrel.easypermissions.EasyPermissions

class PermissionFragment: BaseFragment()
{
    /**
     * The same request code is used for the settings launch and the permission request.
     */
    private val mRCLocation = 42

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.no_permission, container, false)


    /**
     * Checked on every resume so that a permission change made in system settings is picked up
     * when the user returns.
     */
    override fun onResume()
    {
        super.onResume()
        val btn = requireView().findViewById<Button>(R.id.btnPermission)

        btn.setOnClickListener(null)

        if (EasyPermissions.somePermissionPermanentlyDenied(requireActivity(), listOf(Manifest.permission.ACCESS_FINE_LOCATION)))
        {
            btn.text = getString(R.string.launch_settings)

            btn.setOnClickListener {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // A package URI built from this app's name makes the settings screen open on this
                // app.
                val uri = Uri.fromParts("package", activity?.packageName, null)
                intent.data = uri
                startActivityForResult(intent, mRCLocation)
            }
        }
        else
        {
            btn.setOnClickListener {
                EasyPermissions.requestPermissions(
                        requireActivity(),
                        getString(R.string.please_allow_access_to_your_phone_s_gps_receiver),
                        mRCLocation,
                        Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
        }
    }
}
