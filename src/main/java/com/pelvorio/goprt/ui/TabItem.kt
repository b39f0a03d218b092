package com.pelvorio.goprt.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * This class is private, so only code in this file can create or read tab items.
 */
private data class TabItem(val icon: ImageVector, val label: String)
