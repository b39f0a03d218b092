/*
 * Lets the user pick a position by tapping a drawn placeholder map and returns it as latitude and
 * longitude through onConfirm. The marker is one remembered Offset holding fractions of the map
 * area: 0.5 maps to the fixed center, and a full width or height spans 0.02 degrees. Taps write
 * this state, the Icon overlay turns it back into pixels, and the bottom bar and confirm button
 * turn it into coordinates with the same formula.
 */
package com.pelvorio.goprt.ui.shop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * 地图选点（原型版，使用示意地图）。点选地图上的位置后回填经纬度。
 */
@Composable
fun MapPickerScreen(
    initialLat: Double?,
    initialLng: Double?,
    onBack: () -> Unit,
    onConfirm: (lat: Double, lng: Double) -> Unit,
) {
    // Center of the placeholder map. The forward mapping below and both inverse mappings in the
    // bottom bar use these constants, so they must change together.
    val defaultLat = 31.2304   // 示意中心
    val defaultLng = 121.4737
    // 在 0..1 画布坐标上的标记点（null = 未选）
    var point by remember {
        // remember has no keys, so the initial coordinates are read only once and later changes to
        // initialLat or initialLng do not move the marker. The point starts unset unless both are
        // non-null.
        mutableStateOf<Offset?>(
            initialLat?.let { la -> initialLng?.let { lo ->
                // 用初始经纬度反推一个画布位置（仅示意）
                Offset(((lo - defaultLng) / 0.02 + 0.5).toFloat(), ((defaultLat - la) / 0.02 + 0.5).toFloat())
            }}
        )
    }
    val density = LocalDensity.current

    val screenBg = MaterialTheme.colorScheme.background
    Scaffold(
        containerColor = screenBg,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, "返回") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = screenBg),
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // —— 地图示意区 ——
            BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp)) {
                // The fractions stored in point are relative to these pixel sizes. The tap handler
                // divides by them and the marker offset multiplies by them, so the Canvas and the
                // overlay share one coordinate space.
                val wPx = with(density) { maxWidth.toPx() }
                val hPx = with(density) { maxHeight.toPx() }
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFFEFF3EE))
                        .pointerInput(Unit) {
                            // Each tap replaces the marker, clamped to 0.02..0.98 of each side so
                            // the pin stays inside the map. A tap at the far left edge stores x =
                            // 0.02, which is a longitude 0.0096 degrees west of the center.
                            detectTapGestures { off ->
                                point = Offset(
                                    (off.x / wPx).coerceIn(0.02f, 0.98f),
                                    (off.y / hPx).coerceIn(0.02f, 0.98f),
                                )
                            }
                        }
                ) {
                    val gridColor = Color(0xFFDCE4DA)
                    val roadColor = Color(0xFFFFFFFF)
                    // 网格步长按宽度的 1/8，横竖线共用
                    val step = size.width / 8f
                    // Lines start at 0 and stop before the far edge, so the right border gets no
                    // line.
                    var x = 0f
                    while (x < size.width) {
                        drawLine(gridColor, Offset(x, 0f), Offset(x, size.height), 1f)
                        x += step
                    }
                    // Rows reuse the horizontal step, so cells stay square and the number of rows
                    // grows with the map's height.
                    var y = 0f
                    while (y < size.height) {
                        drawLine(gridColor, Offset(0f, y), Offset(size.width, y), 1f)
                        y += step
                    }
                    // 几条示意道路
                    drawLine(roadColor, Offset(0f, size.height * 0.32f), Offset(size.width, size.height * 0.30f), 14f)
                    drawLine(roadColor, Offset(size.width * 0.55f, 0f), Offset(size.width * 0.60f, size.height), 12f)
                    drawRect(Color(0xFFE3EEDF), Offset(size.width * 0.08f, size.height * 0.55f), Size(size.width * 0.30f, size.height * 0.25f))
                }
                // Drawn after the Canvas in the same box, so the marker sits on top of the map.
                // Nothing is shown while point is null.
                point?.let { p ->
                    Icon(
                        imageVector = Icons.Rounded.LocationOn,
                        contentDescription = "位置标记",
                        tint = Color(0xFFFF6B35),
                        modifier = Modifier
                            .offset {
                                // The 48 dp icon is shifted left by half its width and up by 44
                                // dp, so the point falls 4 dp above the icon's bottom edge rather
                                // than at its top-left corner.
                                IntOffset((p.x * wPx - 24.dp.toPx()).roundToInt(), (p.y * hPx - 44.dp.toPx()).roundToInt())
                            }
                            .size(48.dp),
                    )
                }
            }

            // —— 底部确认条 ——
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
            ) {
                // Inverse of the mapping used for the initial point. y grows downward, so latitude
                // falls as y rises. A stored point of (0.75, 0.25) gives lat 31.2304 + 0.25 × 0.02
                // = 31.2354 and lng 121.4737 + 0.25 × 0.02 = 121.4787.
                val lat = point?.let { defaultLat - (it.y - 0.5) * 0.02 }
                val lng = point?.let { defaultLng + (it.x - 0.5) * 0.02 }
                Text(
                    text = if (lat != null && lng != null) "已标注：%.5f, %.5f".format(lat, lng) else "在地图上点选站点的位置",
                    color = if (lat != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "示意图（接入高德 / 腾讯地图 SDK 后替换）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = onBack, modifier = Modifier.weight(1f)) { Text("取消") }
                    // The button is disabled while point is null, but the lambda still guards with
                    // return because it reads the nullable state. It repeats the formula used for
                    // lat and lng above, so both must change together.
                    Button(
                        onClick = {
                            val p = point ?: return@Button
                            onConfirm(defaultLat - (p.y - 0.5) * 0.02, defaultLng + (p.x - 0.5) * 0.02)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = point != null,
                        shape = RoundedCornerShape(12.dp),
                    ) { Text("确认位置") }
                }
            }
        }
    }
}
