package com.example.util

/**
 * Mobile number helpers for the registration calls of the repository and view model.
 */
object MobileUtils {
    /**
     * Keeps digits only, then strips a country prefix or trunk zero, e.g. "+91 98765 43210" gives
     * "9876543210" and "09876543210" also gives "9876543210". Anything else is returned as digits.
     */
    fun normalizeIndianMobile(mobile: String): String {
        val digitsOnly = mobile.replace(Regex("[^0-9]"), "")
        return when {
            digitsOnly.length == 12 && digitsOnly.startsWith("91") -> digitsOnly.substring(2)
            digitsOnly.length == 11 && digitsOnly.startsWith("0") -> digitsOnly.substring(1)
            else -> digitsOnly
        }
    }

    /**
     * Ten digits starting with 6 to 9, the range Indian mobile numbers are issued in.
     */
    fun isValidIndianMobile(mobile: String): Boolean = Regex("^[6-9][0-9]{9}$").matches(mobile)
}
