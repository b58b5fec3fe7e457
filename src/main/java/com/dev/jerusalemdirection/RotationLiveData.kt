/*
 * Publishes compass rotation as LiveData and runs compass updates only while it has active
 * observers.
 */
package com.dev.jerusalemdirection

import androidx.lifecycle.LiveData

internal class RotationLiveData(private val compassMaster: ICompassMaster) : LiveData<Float>(), IRotationUpdatee
{
    init
    {
        compassMaster.rotationUpdatee = this
    }

    override fun onActive()
    {
        // Resets to 0 on each activation before fresh readings arrive.
        value = 0f
        compassMaster.resumeUpdates()
    }

    override fun onRotationChanged(rotation: Float)
    {
        // Setting value directly requires calls on the main thread.
        value = rotation
    }

    override fun onInactive()
    {
        compassMaster.pauseUpdates()
    }
}
