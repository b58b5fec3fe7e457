/*
 * Sets up MultiDex and the LeakCanary leak watcher for the whole app.
 */
package com.dev.jerusalemdirection

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher

class MyCustomApplication : Application()
{
    var refWatcher: RefWatcher = RefWatcher.DISABLED

    override fun attachBaseContext(base: Context)
    {
        super.attachBaseContext(base)
        // Done in attachBaseContext so extra dex files load before onCreate runs.
        MultiDex.install(this)
    }

    override fun onCreate()
    {
        super.onCreate()

        // Inside LeakCanary's analysis process nothing is installed and refWatcher stays DISABLED.
        if (LeakCanary.isInAnalyzerProcess(this))
            return

        refWatcher = LeakCanary.install(this)
    }
}
