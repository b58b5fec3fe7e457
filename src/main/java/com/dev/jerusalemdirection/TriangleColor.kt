/*
 * Defines three triangle color values: GREEN, WHITE and ASIS.
 */
package com.dev.jerusalemdirection

/**
 * Triangle color
 */
enum class TriangleColor {
    GREEN,
    WHITE,
    ASIS
}
