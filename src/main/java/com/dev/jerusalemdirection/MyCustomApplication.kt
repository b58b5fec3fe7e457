package com.dev.jerusalemdirection

import android.app.Application

import androidx.multidex.MultiDex

import com.squareup.leakcanary.LeakCanary
import com.squareup.leakcanary.RefWatcher

class MyCustomApplication : Application()
{
    var refWatcher: RefWatcher = RefWatcher.DISABLED

    override fun onCreate()
    {
        super.onCreate()
        MultiDex.install(this)

        // The analyzer process only runs the leak analysis, so refWatcher stays DISABLED there.
        if (LeakCanary.isInAnalyzerProcess(this))
            return

        refWatcher = LeakCanary.install(this)
    }
}
