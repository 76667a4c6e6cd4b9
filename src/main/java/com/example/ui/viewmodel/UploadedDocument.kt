/*
 * Describes a chosen document by its Uri. The page estimate defaults to one.
 */
package com.example.ui.viewmodel

import android.net.Uri

data class UploadedDocument(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val mimeType: String,
    val estimatedPages: Int = 1
)
