/*
 * Compass source: assign both receivers, then start or stop sensor updates.
 */
package com.dev.jerusalemdirection

internal interface ICompassMaster {
    var rotationUpdatee: IRotationUpdatee
    var accuracyUpdatee: IAccuracyUpdatee
    fun resumeUpdates()
    fun pauseUpdates()
}
