/*
 * Enum with the two print modes, BW and COLOR.
 */
package com.example.data.model

enum class PrintMode {
    BW, COLOR
}
