package com.pelvorio.goprt.ui.print

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelvorio.goprt.ui.components.PageScaffold
import com.pelvorio.goprt.data.LocalPrintStore
import com.pelvorio.goprt.data.model.JobSecurityType
import com.pelvorio.goprt.data.model.PrintCatalog
import com.pelvorio.goprt.data.model.PrintJob
import com.pelvorio.goprt.data.model.Printer
import com.pelvorio.goprt.util.PickedFile
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.launch

/**
 * 下单页：选文件（或示例文件）、材料 × 服务、份数、安全模式与回执尾页，看总价后提交到打印网关。
 */
@Composable
fun PrintScreen(printer: Printer, onBack: () -> Unit, onSubmitted: (PrintJob) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val pickedFile = remember { mutableStateOf<PickedFile?>(null) }
    var previews by remember { mutableStateOf<List<PreviewImage>>(emptyList()) }
    var preview by remember { mutableStateOf<ImageBitmap?>(null) }
    val materialId = remember { mutableStateOf(LocalPrintStore.firstAvailableMaterial(printer)) }
    val serviceId = remember { mutableStateOf(LocalPrintStore.firstAvailableService(printer, materialId.value)) }
    val copies = remember { mutableIntStateOf(1) }
    val securityType = remember { mutableStateOf(JobSecurityType.NORMAL_IMMEDIATE) }
    val footerOn = remember { mutableStateOf(printer.footerEnabled) }
    val pendingPickupCode = remember { mutableStateOf("A-${SecureRandom().asKotlinRandom().nextInt(1000, 9999)}") }
    val uploading = remember { mutableStateOf(false) }
    val conversionPrompt = remember { mutableStateOf<ConversionPrompt?>(null) }
    LaunchedEffect(previews) { preview = if (previews.isEmpty()) null else loadFirstPreviewBitmap(context, previews) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val file = pickFile(context, uri)
            pickedFile.value = file
            previews = if (context.contentResolver.getType(uri)?.startsWith("image/") == true) listOf(previewOf(context, uri, file)) else emptyList()
        }
    }
    val file = pickedFile.value
    val pages = file?.pages ?: 0
    val total = LocalPrintStore.priceFor(printer, materialId.value, serviceId.value, pages, copies.intValue)

    PageScaffold(title = printer.name, onBack = onBack, spacing = 10.dp) {
        item {
            Text("${printer.locationDescription} · 营业 ${printer.openHoursText()}", style = MaterialTheme.typography.bodySmall)
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { picker.launch("*/*") }) { Text("选择文件") }
                OutlinedButton(onClick = {
                    val demo = LocalPrintStore.demoFile()
                    pickedFile.value = PickedFile(demo.name, demo.size, demo.pages)
                    previews = emptyList()
                }) { Text("使用示例文件") }
            }
        }
        if (file != null) item {
            Text("${file.name} · ${file.sizeBytes / 1024} KB · ${file.pages} 页${if (file.pagesCertain) "" else "（估算）"}")
            preview?.let { Image(it, "预览", Modifier.fillMaxWidth().heightIn(max = 200.dp)) }
        }
        item { Text("材料", style = MaterialTheme.typography.titleSmall) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PrintCatalog.materials.filter { m -> PrintCatalog.services.any { printer.supports(m.id, it.id) } }.forEach { m ->
                    FilterChip(selected = materialId.value == m.id, onClick = {
                        materialId.value = m.id
                        if (!printer.supports(m.id, serviceId.value)) serviceId.value = LocalPrintStore.firstAvailableService(printer, m.id)
                    }, label = { Text(m.name) })
                }
            }
        }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PrintCatalog.services.filter { printer.supports(materialId.value, it.id) }.forEach { s ->
                    FilterChip(selected = serviceId.value == s.id, onClick = { serviceId.value = s.id }, label = { Text(s.name) })
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("份数", Modifier.weight(1f))
                TextButton(onClick = { if (copies.intValue > 1) copies.intValue-- }) { Text("－") }
                Text("${copies.intValue} 份")
                TextButton(onClick = { copies.intValue++ }) { Text("＋") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(securityType.value == JobSecurityType.NORMAL_IMMEDIATE, { securityType.value = JobSecurityType.NORMAL_IMMEDIATE }, { Text("立即打印") })
                FilterChip(securityType.value == JobSecurityType.SENSITIVE_MANUAL_TRIGGER, { securityType.value = JobSecurityType.SENSITIVE_MANUAL_TRIGGER }, { Text("到店触发打印") })
            }
        }
        if (printer.footerEnabled) item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("打印回执尾页", Modifier.weight(1f))
                Switch(checked = footerOn.value, onCheckedChange = { footerOn.value = it })
            }
        }
        item {
            Text("合计 ¥%.2f".format(total), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            Button(
                onClick = {
                    val f = pickedFile.value ?: return@Button
                    val uri = f.uri
                    if (uri == null) {
                        // The demo file has no bytes to upload: its simulated conversion raises the prompt.
                        conversionPrompt.value = ConversionPrompt(f.pages, LocalPrintStore.simulatedConvertedPages(f.pages))
                        return@Button
                    }
                    uploading.value = true
                    scope.launch {
                        submitManually(printer, context, uri, f, f.pages, materialId, serviceId, copies, pendingPickupCode,
                            footerOn, uploading, conversionPrompt, onSubmitted, scope, pickedFile, securityType)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = file != null && !uploading.value && printer.supports(materialId.value, serviceId.value),
                shape = RoundedCornerShape(12.dp),
            ) { Text(if (uploading.value) "上传中…" else "提交打印") }
        }
    }

    conversionPrompt.value?.let { prompt ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("页数不一致") },
            text = { Text("文件声明 ${prompt.declaredPages} 页，转换后实际 ${prompt.actualPages} 页，将按实际页数计费。") },
            confirmButton = {
                TextButton(onClick = {
                    conversionPrompt.value = null
                    scope.launch {
                        confirmPagesAndSubmit(prompt, pendingPickupCode, printer, onSubmitted, scope, pickedFile, copies,
                            materialId, serviceId, securityType, footerOn)
                    }
                }) { Text("按 ${prompt.actualPages} 页提交") }
            },
            dismissButton = {
                TextButton(onClick = {
                    conversionPrompt.value = null
                    scope.launch { cancelPrompt(prompt) }
                }) { Text("取消") }
            },
        )
    }
}

/** Name and size from the content resolver; pages estimated from the size. */
private fun pickFile(context: Context, uri: Uri): PickedFile {
    var name = uri.lastPathSegment ?: "文件"
    var size = 0L
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            c.getString(0)?.let { name = it }
            if (!c.isNull(1)) size = c.getLong(1)
        }
    }
    return PickedFile(name, size, LocalPrintStore.estimatePages(size), uri, pagesCertain = false)
}

private fun previewOf(context: Context, uri: Uri, file: PickedFile): PreviewImage {
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } }
    return PreviewImage(uri, file.name, file.sizeBytes, opts.outWidth, opts.outHeight)
}
