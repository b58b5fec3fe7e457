/*
 * Turns accelerometer and magnetometer readings into a smoothed compass rotation and an accuracy
 * flag. resumeUpdates registers this listener for both sensors, and pauseUpdates unregisters it.
 * Each event stores the latest vector for its sensor. Once both vectors exist, mMatrixer builds a
 * rotation matrix and orientation, and the azimuth goes through a moving average before reaching
 * rotationUpdatee. Both updatee properties are lateinit and must be assigned before resumeUpdates,
 * or the first callback throws.
 */
package com.dev.jerusalemdirection

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

internal class CompassMaster(private val mSensorManager: SensorManager,
                             private val mMatrixer: IMatrixer) :
        SensorEventListener, ICompassMaster {
    override lateinit var rotationUpdatee: IRotationUpdatee
    override lateinit var accuracyUpdatee: IAccuracyUpdatee
    /**
     * Never reset in the code shown, so readings from before a pause still weigh on the average
     * after a resume.
     */
    private val mMovingAverage = MovingAverage(50)
    private val accelerometer: Sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer: Sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    /**
     * An empty array means no reading has arrived yet for that sensor; the check below waits until
     * both sensors have reported.
     */
    private var mGravity: FloatArray = FloatArray(0)
    private var mGeomagnetic: FloatArray = FloatArray(0)

    override fun resumeUpdates() {
        // The sampling period is in microseconds, so 66000 asks for about 15 readings a second.
        mSensorManager.registerListener(this, accelerometer, 66000)
        mSensorManager.registerListener(this, magnetometer, 66000)
    }

    override fun pauseUpdates() {
        mSensorManager.unregisterListener(this, accelerometer)
        mSensorManager.unregisterListener(this, magnetometer)
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER)
            mGravity = event.values

        if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD)
            mGeomagnetic = event.values

        // Runs on every event from either sensor, pairing the new vector with the other sensor's
        // most recent one.
        if (mGravity.isNotEmpty() && mGeomagnetic.isNotEmpty()) {
            val r = FloatArray(9)
            val i = FloatArray(9)
            // A false result, such as for a degenerate vector pair, skips the update entirely, so
            // listeners keep the previous rotation.
            val success = mMatrixer.getRotationMatrix(r, i, mGravity, mGeomagnetic)

            if (success) {
                val orientation = FloatArray(3)
                mMatrixer.getOrientation(r, orientation)
                // Azimuth in radians converted to degrees, smoothed over recent readings
                mMovingAverage.newNum(orientation[0] / (2 * Math.PI) * 360)
                val v = mMovingAverage.avg.toFloat()
                // Works out to v - 360, which is the same heading modulo 360. For example, an
                // averaged 90 degrees yields -270.
                val rotation = -(360 - v)

                rotationUpdatee.onRotationChanged(rotation)
            }
        }
    }

    /**
     * A change on any other sensor, including a null sensor, reports accurate. For the two compass
     * sensors, only the unreliable or no-contact statuses report inaccurate.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (sensor?.type != Sensor.TYPE_ACCELEROMETER && sensor?.type != Sensor.TYPE_MAGNETIC_FIELD)
            accuracyUpdatee.onAccuracyChanged(true)
        else if (accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE &&
                accuracy != SensorManager.SENSOR_STATUS_NO_CONTACT)
            accuracyUpdatee.onAccuracyChanged(true)
        else
            accuracyUpdatee.onAccuracyChanged(false)
    }
}
