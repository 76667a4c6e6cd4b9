package com.example.data.model

/** Supported paper sizes. */
enum class PaperSize {
    /**
     * Declaration order fixes ordinal(); reordering changes ordinal values and compareTo results.
     */
    A4, A3, LEGAL
}
