package com.pelvorio.goprt.ui.theme

import androidx.compose.material3.Typography

/** Material 3 default type scale, shared by the light and dark schemes. */
val GoPrtTypography = Typography()
