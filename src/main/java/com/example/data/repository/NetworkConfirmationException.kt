/*
 * Declares an exception that carries only a message, with no underlying cause attached.
 */
package com.example.data.repository

class NetworkConfirmationException(message: String) : Exception(message)
