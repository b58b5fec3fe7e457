/*
 * Keeps the latest readings in degrees and averages them as a circular mean, so readings on both
 * sides of north average near 0 rather than 180.
 */
package com.dev.jerusalemdirection

import java.util.LinkedList

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class MovingAverage(private val mPeriod: Int)
{
    private val mWindow = LinkedList<Double>()

    fun newNum(num: Double)
    {
        mWindow.add(num)
        // Drops the oldest reading once the window grows past the period; with a period of 0 each
        // reading is removed at once, so avg stays 0.
        if (mWindow.size > mPeriod)
            mWindow.remove()
    }

    val avg: Double
        get()
        {
            if (mWindow.isEmpty()) return 0.0 // technically the average is undefined
            var sumSin = 0.0
            var sumCos = 0.0

            mWindow.forEach {
                // For 350 and 10 the sine terms cancel and the cosines are positive, so atan2
                // gives 0 and the average is 0.
                val r = it / 360 * (2 * Math.PI)
                sumCos += cos(r)
                sumSin += sin(r)
            }
            val avgCos = sumCos / mWindow.size
            val avgSin = sumSin / mWindow.size

            //atan2 returns  from -pi to pi
            var avgAngle = atan2(avgSin, avgCos)

            avgAngle = avgAngle / (2 * Math.PI)
            avgAngle *= 360.0

            if(avgAngle == 0.0)
                return 0.0
            // An average of 270 comes back from atan2 as -90, and (-90 + 360) % 360 = 270.
            return if (avgAngle > 0)
                avgAngle
            else
                (avgAngle + 360) % 360
        }
}
