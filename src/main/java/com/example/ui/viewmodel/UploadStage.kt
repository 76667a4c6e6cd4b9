/*
 * The upload lifecycle stages, declared in order from IDLE through COMPLETE, plus ERROR.
 */
package com.example.ui.viewmodel

enum class UploadStage {
    IDLE,
    PREPARING,
    UPLOADING,
    PROCESSING,
    COMPLETE,
    ERROR
}
