/*
 * Decodes the first preview image into a Compose bitmap for display.
 */
package com.pelvorio.goprt.ui.print

import android.content.Context
import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Any failure yields null: an empty list, no stream, or an undecodable image.
 */
suspend fun loadFirstPreviewBitmap(context: Context, images: List<PreviewImage>): ImageBitmap? =
    runCatching {
        context.contentResolver.openInputStream(images.first().uri)?.use { input ->
            BitmapFactory.decodeStream(input)?.asImageBitmap()
        }
    }.getOrNull()
