/*
 * Renders MainActivity's first screen and writes it to target/screenshots/main.png, and fails only
 * if that file ends up empty.
 */
package com.pelvorio.goprt

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app and leaves its first screen in target/screenshots/main.png (the README's start command). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotTest {
    @get:Rule val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun savesScreenshot() {
        // The class's NATIVE graphics mode is what makes the capture hold drawn pixels.
        val bitmap = composeRule.onRoot().captureToImage().asAndroidBitmap()
        val out = File("target/screenshots/main.png")
        // Creates the folder if it is missing; mkdirs returning false because the folder already
        // exists is ignored.
        out.parentFile!!.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
    }
}
