/*
 * An exception type that carries only a message and adds no fields.
 */
package com.example.data.repository

class UnconfirmedAuthException(message: String) : Exception(message)
