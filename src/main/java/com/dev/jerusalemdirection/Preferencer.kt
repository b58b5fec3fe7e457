/*
 * Reads app settings from the default shared preferences.
 */
package com.dev.jerusalemdirection

import android.content.Context
import android.preference.PreferenceManager

class Preferencer(context: Context) : IPreferencer
{
    private val mPrefs = PreferenceManager.getDefaultSharedPreferences(context)

    // If no "rl" value is stored, rhumb line is assumed.
    override fun isRhumbLine() = mPrefs.getBoolean("rl", true)
}
