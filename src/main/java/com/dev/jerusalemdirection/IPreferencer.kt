/*
 * Exposes a single yes or no setting, read through isRhumbLine.
 */
package com.dev.jerusalemdirection

internal interface IPreferencer {
    fun isRhumbLine(): Boolean
}
