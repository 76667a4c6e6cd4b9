/*
 * A closed set of user-facing message kinds that all carry text, so a `when` over them needs no
 * else branch.
 */
package com.example.ui.viewmodel

sealed interface UiMessage {
    val text: String

    data class Info(override val text: String) : UiMessage
    data class Success(override val text: String) : UiMessage
    data class Error(override val text: String) : UiMessage
}
