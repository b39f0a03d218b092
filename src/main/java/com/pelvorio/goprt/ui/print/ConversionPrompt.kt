package com.pelvorio.goprt.ui.print

/** Declared and actual page counts of a converted job when they differ. */
data class ConversionPrompt(
    val declaredPages: Int,
    val actualPages: Int,
    val jobId: String = "",
)
