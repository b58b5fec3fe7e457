/*
 * Checks MovingAverage on angles with a window of two. 350 and 10 average to 0, and -80 then -100
 * push out the oldest to give 325 and 270.
 */
package com.dev.jerusalemdirection

import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {
    @Test
    fun movingAverageOfAnglesWrapsAcross360AndDropsTheOldest() {
        val average = MovingAverage(2)
        assertEquals(0.0, average.avg, 0.0)
        average.newNum(350.0)
        average.newNum(10.0)
        assertEquals(0.0, average.avg, 1e-9)
        average.newNum(-80.0)
        assertEquals(325.0, average.avg, 1e-9)
        average.newNum(-100.0)
        assertEquals(270.0, average.avg, 1e-9)
    }
}
