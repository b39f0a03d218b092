/*
 * Holds fixed pieces of home-screen UI as stored composable lambdas. These are a banner and a
 * privacy note for lazy-list items, a label for a row button, a two-line header, and a whole home
 * screen whose callbacks do nothing. Each lambda's receiver type limits where it can be called.
 * The LazyItemScope ones work only inside a lazy list item, and the RowScope one only inside Row
 * content such as a button label.
 */
package com.pelvorio.goprt.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvorio.goprt.ui.components.PrivacyNote

/**
 * Each lambda is built once when this object initialises, and every read returns that same
 * instance rather than a new lambda.
 */
object HomeScreenSlots {
    /**
     * It takes no parameters, so it can be passed straight in as item content.
     */
    internal val heroBannerItem: @Composable LazyItemScope.() -> Unit =
        {
            HeroBanner()
        }

    /**
     * The size is fixed at 13 sp, whatever the surrounding text style is.
     */
    internal val switchToSiteButtonText: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "切换到站点",
                fontSize = 13.sp
            )
        }

    /**
     * Both texts use onPrimary colours, so this header reads correctly only when drawn over a
     * primary-coloured background.
     */
    internal val nearbyHeader: @Composable () -> Unit =
        {
            Column(
                modifier =
                    Modifier
                        .padding(
                            horizontal = 20.dp,
                            vertical = 18.dp
                        ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "邻近打印机，皆为我所用！",
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(
                    modifier =
                        Modifier
                            .height(6.dp)
                )
                // It uses the same onPrimary colour at 85% alpha, so the subtitle sits visually
                // below the title.
                Text(
                    text = "PDF/DOCX/图片，一键打印，小步即取。",
                    color =
                        MaterialTheme
                            .colorScheme.onPrimary
                            .copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

    /**
     * The 8 dp top padding separates the note from the item above it.
     */
    internal val privacyNoteItem: @Composable LazyItemScope.() -> Unit =
        {
            PrivacyNote(
                text = "文档点对点传输，用完即删，无记录，无存留。",
                modifier =
                    Modifier
                        .padding(top = 8.dp)
            )
        }

    // 回调均为空操作的首页
    internal val homeScreen: @Composable () -> Unit =
        {
            HomeScreen(
                onPrinterClick = { _ ->

                },
                onSwitchToSite = {

                }
            )
        }
}
