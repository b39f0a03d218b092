/*
 * Replaces PrintManager.print under Robolectric. It runs the adapter's calls in order on the
 * caller's thread: onStart, onLayout, onWrite into a temporary PDF file, then onFinish. The
 * written bytes are kept, paired with the job name, in the shared jobs list that PrinterTest
 * reads.
 */
package com.pelvorio.goprt

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the Android print service, which Robolectric lacks: PrintManager.print lays the
 * document out, has it written to a file and keeps what was printed in [jobs].
 */
@Implements(PrintManager::class)
class ShadowPrintService {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        documentAdapter.onStart()
        // The layout and write callbacks are empty, so the adapter's results are not checked; null
        // attributes are replaced with default ones.
        documentAdapter.onLayout(null, attributes ?: PrintAttributes.Builder().build(), CancellationSignal(),
            object : PrintDocumentAdapter.LayoutResultCallback() {}, Bundle())
        val out = File.createTempFile("print", ".pdf")
        // The descriptor is closed before the file is read back, so the write is complete.
        ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE).use {
            documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {})
        }
        documentAdapter.onFinish()
        jobs += printJobName to out.readBytes()
        // No PrintJob is created, so callers get null.
        return null
    }

    companion object {
        /**
         * Lives in the companion object, so it is shared by every shadow instance and every test
         * in the same JVM.
         */
        val jobs = mutableListOf<Pair<String, ByteArray>>()
    }
}
