/*
 * Location source: assign all three receivers before calling resumeUpdates.
 */
package com.dev.jerusalemdirection

internal interface ILocationMaster {
    var locationUpdatee: ILocationUpdatee
    var gpsUpdatee: IGPSUpdatee
    var locationReadyUpdatee: ILocationReadyUpdatee
    fun resumeUpdates()
    fun pauseUpdates()
}
