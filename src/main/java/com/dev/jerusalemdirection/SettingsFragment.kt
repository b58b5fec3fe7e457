/*
 * Builds the settings screen from the preferences XML resource and wires up its entries. It shows
 * the installed version name and opens a mail chooser for bug reports. It runs a two-step dialog
 * that leads either to the store listing or to a feedback mail, and it keeps the rl and gcl
 * checkboxes mutually exclusive. The fragment registers itself as the change listener for those
 * two checkboxes in onCreate, so onPreferenceChange relies on chkRL and chkGCL being assigned
 * there first. onPause restores the host toolbar title, and the like dialog calls showThePlayStore
 * with the hosting activity as context.
 */
package com.dev.jerusalemdirection

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/**
 * Draw the settings views
 */

class SettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener {

    /**
     * Assigned in onCreate from the preference keyed rl; onPreferenceChange reads and clears it to
     * keep it exclusive with chkGCL.
     */
    private lateinit var chkRL: CheckBoxPreference
    private lateinit var chkGCL: CheckBoxPreference

    /**
     * Left empty because onCreate loads the preference hierarchy with addPreferencesFromResource
     * instead.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?
    ) {
        // Do nothing
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // The root view from super may be null; only a non-null view gets the white background.
        if (v != null) { // Set bg color
            v.setBackgroundColor(
                    ContextCompat.getColor(
                            requireActivity(), android.R.color.white
                    )
            )
        }
        return v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)

        // Get app version
        var pInfo: PackageInfo? = null
        // If the lookup throws NameNotFoundException, the exception is swallowed and pInfo stays
        // null, so the version summary keeps whatever the XML defines.
        try {
            pInfo = activity?.packageManager?.getPackageInfo(activity?.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) { }

        // Add app version
        val prefVersion = findPreference("version")
        if (pInfo != null) {
            prefVersion.summary = pInfo.versionName
        }

        // Enable bug report option
        val prefReportBug = findPreference("bug")
        prefReportBug.setOnPreferenceClickListener {
            // Send report
            val emailIntent = Intent(
                    Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", "support@app.example", null)
            )
            // The subject is the app label, a space, then the bug report title; the fragment must
            // be attached, since applicationInfo is forced non-null with !!.
            emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    activity?.getString(activity?.applicationInfo!!.labelRes)
                            .plus(" ")
                            .plus(activity?.resources?.getString(R.string.report_bug_title))
            )
            // The body opens with two lines holding a single space for the user to write on, then
            // a -- separator, the do-not-delete notice and the API level, release, model and app
            // version, each on its own line using the system line separator; the app version is
            // read from the version preference summary set above.
            emailIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    " ".plus(System.getProperty("line.separator"))
                            .plus(" ").plus(System.getProperty("line.separator"))
                            .plus("--").plus(System.getProperty("line.separator"))
                            .plus(activity?.resources?.getString(R.string.do_not_delete))
                            .plus(System.getProperty("line.separator"))
                            .plus("Android API: ").plus(Build.VERSION.SDK_INT)
                            .plus(System.getProperty("line.separator"))
                            .plus("Android version: ").plus(Build.VERSION.RELEASE)
                            .plus(System.getProperty("line.separator"))
                            .plus("Device name: ").plus(Build.MODEL)
                            .plus(System.getProperty("line.separator"))
                            .plus("App version: ").plus(prefVersion.summary)
            )
            startActivity(
                    Intent.createChooser(
                            emailIntent,
                            activity?.resources?.getString(R.string.report_bug_with)
                    )
            )
            // Returning false tells the preference framework that this listener did not consume
            // the click.
            return@setOnPreferenceClickListener false
        }

        // Enable "like" option
        val prefLike = findPreference("like")
        prefLike.setOnPreferenceClickListener {
            // The first dialog asks whether the user likes the app; either answer dismisses it and
            // opens a second dialog.
            val alertDialog = AlertDialog.Builder(
                    requireActivity()
            )
            alertDialog.setTitle(R.string.like_message_title)
            alertDialog.setMessage(R.string.like_message)

            // Like it? - good
            alertDialog.setPositiveButton(R.string.i_like_it) { dialog, _ ->
                dialog.dismiss()

                val alertLikeDialog = AlertDialog.Builder(
                        requireActivity()
                )
                alertLikeDialog.setTitle(":)")
                alertLikeDialog.setMessage(R.string.like_like_message)
                // Accepting opens the store listing through showThePlayStore, with the hosting
                // activity as context.
                alertLikeDialog.setPositiveButton(R.string.sure) { dialog2, _ ->
                    // Show the play store
                    showThePlayStore(
                            requireActivity()
                    )
                    dialog2.dismiss()
                }
                alertLikeDialog.setNegativeButton(R.string.no_thanks) { dialog2, _ ->
                    dialog2.dismiss()
                }
                alertLikeDialog.create().show()
            }

            // Dont like it?
            alertDialog.setNegativeButton(
                    R.string.i_dont_like_it
            ) { dialog, _ -> // Don't like please send me feedback
                dialog.dismiss()

                val alertNotLikeDialog = AlertDialog.Builder(
                        requireActivity()
                )
                alertNotLikeDialog.setTitle(":)")
                alertNotLikeDialog.setMessage(R.string.not_like_not_like_message)

                // Feedback
                alertNotLikeDialog.setPositiveButton(R.string.sure) { dialog2, _ ->
                    dialog2.dismiss()

                    // The feedback mail uses the same recipient and chooser title as the bug
                    // report, but with the feedback subject and a prompt string as body, and
                    // without device details.
                    val emailIntent = Intent(
                            Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", "support@app.example", null)
                    )
                    emailIntent.putExtra(
                            Intent.EXTRA_SUBJECT,
                            activity?.getString(activity!!.applicationInfo.labelRes)
                                    .plus(" ")
                                    .plus(activity?.resources?.getString(R.string.report_feedback_title))
                    )
                    emailIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            activity?.resources?.getString(R.string.say_something)
                    )
                    startActivity(Intent.createChooser(
                            emailIntent,
                            activity?.resources?.getString(R.string.report_bug_with)
                    ))
                }
                alertNotLikeDialog.setNegativeButton(R.string.no_thanks) { dialog2, _ ->
                    dialog2.dismiss()
                }
                alertNotLikeDialog.create().show()
            }
            alertDialog.create().show()
            return@setOnPreferenceClickListener false
        }

        // Make sure only one is checked
        chkRL = findPreference("rl") as CheckBoxPreference
        chkGCL = findPreference("gcl") as CheckBoxPreference
        // Both checkboxes route their changes through onPreferenceChange, which needs both fields
        // already set before either box can change.
        chkRL.onPreferenceChangeListener = this
        chkGCL.onPreferenceChangeListener = this
    }

    /**
     * Make sure only one RL is selected
     * @param preference of the CheckBoxPreference
     * @param newValue the new state of preference
     * @return false if the checked box would be unchecked or preference is not a CheckBoxPreference, else true
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        // Only an exact CheckBoxPreference is accepted; subclasses also fail this class
        // comparison, so their change is rejected.
        if (preference.javaClass != CheckBoxPreference::class.java) {
            return false
        }
        // isChecked still holds the old state here, so tapping a checked box is refused and
        // neither box can be unchecked directly; checking one clears the other instead. Example:
        // rl is checked and gcl unchecked, and the user taps gcl. chkGCL.isChecked is false, so
        // chkRL is cleared and returning true lets gcl become checked. Keys other than rl and gcl
        // fall through to true.
        when (preference.key) {
            "rl" -> if(chkRL.isChecked) {
                return false
            } else {
                chkGCL.isChecked = false
            }
            "gcl" -> if(chkGCL.isChecked) {
                return false
            } else {
                chkRL.isChecked = false
            }
        }
        return true
    }

    /**
     * Casts the host to MainActivity, so this fragment must only be attached there; the toolbar
     * title is reset to the app name as the settings screen is left.
     */
    override fun onPause() {
        // Return the app name
        (activity as MainActivity).findViewById<Toolbar>(R.id.toolbar)
                .setTitle(R.string.app_name)
        super.onPause()
    }

    // Open the Play Store or Browser for to rate app
    fun showThePlayStore(context: Context) {
        val appPackageName = context.packageName
        val rateIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
        var marketFound = false

        // Find the Google Play app
        val otherApps = context.packageManager.queryIntentActivities(rateIntent, 0)
        // Only the first resolving activity from the com.android.vending package is used; it
        // becomes the explicit component, so no app chooser appears.
        loop@ for (otherApp in otherApps) {
            if (otherApp.activityInfo.applicationInfo.packageName == "com.android.vending") {
                // Google Play app found
                marketFound = true
                val otherAppActivity = otherApp.activityInfo
                val componentName = ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                )

                // Make sure it does not open in stack
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                rateIntent.component = componentName
                context.startActivity(rateIntent)
                break@loop
            }
        }

        // If not found, open the play app in browser
        if (!marketFound) {
            // Reached when no resolving activity belongs to com.android.vending, including when
            // the query returns an empty list; the web listing URL is built from the same package
            // name.
            context.startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + appPackageName)
                    )
            )
        }
    }
}
