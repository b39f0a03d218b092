package com.pelvorio.goprt.util

import android.net.Uri

/**
 * Defaults let callers omit uri and pagesCertain, but equality still compares them.
 */
data class PickedFile(
    val name: String,
    val sizeBytes: Long,
    val pages: Int,
    val uri: Uri? = null,
    /** False when the page count could not be determined exactly. */
    val pagesCertain: Boolean = true
)
