/*
 * Writes a PDF to the app cache and opens it in an installed Epson print app, or in a system
 * chooser when none of the listed packages is found. The file is shared through a FileProvider
 * content URI with a read grant. The call returns true once an activity start has been requested,
 * and false if anything along the way throws.
 */
package com.pelvorio.goprt.data.remote

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * 把 PDF 交给已安装的爱普生打印 App；都没装时弹系统选择面板。
 */
object EpsonHandoff {

    private val PACKAGES = listOf("com.epson.iprint", "epson.print", "com.epson.print")

    fun share(context: Context, fileName: String, pdf: ByteArray): Boolean {
        return try {
            val dir = File(context.cacheDir, "print").apply { mkdirs() }
            // A repeated fileName overwrites the earlier cached copy.
            val file = File(dir, "$fileName.pdf").apply { writeBytes(pdf) }
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            val pm = context.packageManager
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // NEW_TASK lets a non-activity context start the viewer; the read grant lets the
                // target app open the cached file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // 优先直接投给已装的爱普生应用；否则弹系统分享面板（可选任意打印/PDF 应用）。
            val epson = PACKAGES.firstOrNull { pkg ->
                pm.getLaunchIntentForPackage(pkg) != null ||
                    runCatching { pm.getPackageInfo(pkg, 0) }.getOrNull() != null
            }
            // The first package in list order that resolves is used, even if others are installed.
            if (epson != null) {
                intent.setPackage(epson)
                context.startActivity(intent)
            } else {
                val chooser = Intent.createChooser(intent, "选择打印应用").apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(chooser)
            }
            true
        } catch (t: Throwable) {
            false
        }
    }
}
