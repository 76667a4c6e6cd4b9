/*
 * Declares two constants, SINGLE and DOUBLE, which carry no data or behavior.
 */
package com.example.data.model

enum class Sides {
    SINGLE,
    DOUBLE
}
