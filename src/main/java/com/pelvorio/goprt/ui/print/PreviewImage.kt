/*
 * Holds one preview image's location, name, byte size and pixel dimensions as a value compared by
 * all fields.
 */
package com.pelvorio.goprt.ui.print

import android.net.Uri

data class PreviewImage(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int,
)
