/*
 * Declares five named tones, from Brand to Neutral, as one fixed set.
 */
package com.pelvorio.goprt.ui.components

enum class ChipTone { Brand, Success, Warning, Danger, Neutral }
