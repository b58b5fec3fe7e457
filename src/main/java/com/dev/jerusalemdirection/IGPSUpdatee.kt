/*
 * Told when location availability switches on or off.
 */
package com.dev.jerusalemdirection

internal interface IGPSUpdatee {
    fun gpsFound()
    fun gpsLost()
}
