/*
 * An immutable snapshot of one upload. The defaults describe an idle upload with no file and
 * nothing sent.
 */
package com.example.ui.viewmodel

data class UploadProgressState(
    val stage: UploadStage = UploadStage.IDLE,
    val fileName: String = "",
    val fileSizeBytes: Long = 0L,
    val bytesUploaded: Long = 0L,
    val progressFraction: Float = 0f,
    val errorMessage: String? = null
)
