/*
 * Passes rotation-matrix and orientation requests straight to SensorManager's static helpers.
 */
package com.dev.jerusalemdirection

import android.hardware.SensorManager

class Matrixer : IMatrixer{
    override fun getRotationMatrix(R: FloatArray, I: FloatArray, gravity: FloatArray, geomagnetic: FloatArray): Boolean {
        return SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)
    }

    /**
     * Fills values and returns that same array.
     */
    override fun getOrientation(R: FloatArray, values: FloatArray): FloatArray {
        return SensorManager.getOrientation(R, values)
    }

}
