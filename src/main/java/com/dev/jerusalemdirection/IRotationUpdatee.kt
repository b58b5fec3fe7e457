/*
 * Receives each new smoothed compass rotation, in degrees, from CompassMaster.
 */
package com.dev.jerusalemdirection

internal interface IRotationUpdatee {
    fun onRotationChanged(rotation: Float)
}
