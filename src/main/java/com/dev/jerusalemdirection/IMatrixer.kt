/*
 * Builds a rotation matrix from gravity and geomagnetic vectors, and orientation angles from that
 * matrix.
 */
package com.dev.jerusalemdirection

internal interface IMatrixer {
    fun getRotationMatrix(R: FloatArray, I: FloatArray, gravity: FloatArray, geomagnetic: FloatArray): Boolean
    fun getOrientation(R: FloatArray, values: FloatArray): FloatArray
}
