/*
 * Called once per resume, when the first non-zero location fix arrives.
 */
package com.dev.jerusalemdirection

interface ILocationReadyUpdatee {
    fun locationIsReady()
}
