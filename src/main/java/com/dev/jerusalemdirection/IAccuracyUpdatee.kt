/*
 * Receives whether the compass sensors currently report usable accuracy.
 */
package com.dev.jerusalemdirection

internal interface IAccuracyUpdatee {
    fun onAccuracyChanged(accurate: Boolean)
}
