package com.example.ui.viewmodel

import com.example.data.repository.SessionValidationResult

/** Validates the stored session with the server on app startup. */
suspend fun validateSessionOnStartup(vm: PrintBeeViewModel): SessionValidationResult =
    vm.repository.validateSessionWithServer()
