/*
 * Keeps the local print-job store and the site order store in step with a remote order backend.
 * start() launches one background loop that checks reachability, pulls the user's and this site's
 * orders, and then applies each streamed change until the stream returns and the loop reconnects.
 * The online flow mirrors that loop. push and updateStatus send local changes on the same IO
 * scope. toJob and toSiteOrder convert backend orders into the two local shapes.
 */
package com.pelvorio.goprt.data.remote

import android.util.Log
import com.pelvorio.goprt.data.LocalPrintStore
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.SiteOrder
import com.pelvorio.goprt.data.SiteOrderStore
import com.pelvorio.goprt.data.model.JobSecurityType
import com.pelvorio.goprt.data.model.JobStatus
import com.pelvorio.goprt.data.model.PrintJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Bridge between the local stores and the order backend.
 *
 * Local orders are pushed to the backend; existing orders are pulled once the
 * backend is reachable and later changes are followed over a live stream.
 */
object OrderSync {
    /**
     * Sent as siteId on push and used for the site listing; only orders whose siteId equals this
     * value reach SiteOrderStore.
     */
    const val SITE_ID = "site-1"

    /**
     * With SupervisorJob, a failed push or status patch does not cancel the scope or the sync loop
     * running beside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set once and never reset, so later start() calls do nothing.
     */
    private var started = false

    /**
     * Set true after a successful reachability check or createOrder, and false while unreachable
     * and after each stream ends.
     */
    private val _online = MutableStateFlow(false)
    val online: StateFlow<Boolean> = _online.asStateFlow()

    /** Begin the connect/pull/stream loop. Safe to call repeatedly (first call only). */
    fun start() {
        if (started) return
        // Set before launching, so a repeat call returns even if the loop has not yet begun.
        started = true
        scope.launch { loop() }
    }

    /**
     * Never returns. Each pass either waits 4 s when unreachable, or pulls, blocks inside the
     * stream, then waits 2 s before checking again.
     */
    private suspend fun loop() {
        while (true) {
            val reachable = ClientApi.reachable()
            Log.d("OrderSync", "reachable=$reachable base=${ClientApi.baseUrl}")
            if (!reachable) {
                _online.value = false
                delay(4000)
                continue
            }
            _online.value = true
            // Initial pull: the user's orders, then this site's orders.
            runCatching {
                // An empty listing leaves the store untouched, so an empty backend does not wipe
                // local jobs. Inside runCatching, a failed user pull also skips the site pull, but
                // streaming still starts.
                ClientApi.listOrders("user").takeIf { it.isNotEmpty() }?.let {
                    LocalPrintStore.replaceAll(it.map(::toJob))
                }
                ClientApi.listOrders("site", SITE_ID).takeIf { it.isNotEmpty() }?.let {
                    // In the converted SiteOrder, pickedUp is true only when the backend status is
                    // "done".
                    SiteOrderStore.replaceAll(it.map(::toSiteOrder))
                }
            }
            // Stream changes until the stream ends, then re-loop.
            ClientApi.stream { action, order ->
                Log.d("OrderSync", "sse action=$action id=${order.id} status=${order.status}")
                LocalPrintStore.upsert(toJob(order))
                // Every streamed order is upserted locally whatever its site; only this site's
                // orders also go to the site store.
                if (order.siteId == SITE_ID) SiteOrderStore.upsert(toSiteOrder(order))
            }
            _online.value = false
            delay(2000)
        }
    }

    /**
     * Push a just-paid local order to the backend and replace the local entry
     * with the order the backend returns.
     */
    fun push(localJob: PrintJob) {
        scope.launch {
            val body = JSONObject()
                .put("siteId", SITE_ID)
                .put("siteName", ShopStore.state.value.profile.shopName)
                .put("printerId", localJob.printerId)
                .put("printerName", localJob.printerName)
                .put("pages", localJob.pageCount)
                .put("copies", localJob.copies)
                .put("material", localJob.materialName)
                .put("service", localJob.serviceName)
                .put("materialId", localJob.materialId)
                .put("serviceId", localJob.serviceId)
                .put("amountCents", Math.round(localJob.totalPriceYuan * 100).toInt())
                .put(
                    "mode",
                    if (localJob.securityType == JobSecurityType.SENSITIVE_MANUAL_TRIGGER) "manual"
                    else "immediate",
                )
                .put("footer", localJob.footerEnabled)
                .put("pickupCode", localJob.pickupCode)
                .put("jobId", localJob.gatewayJobId)
            // A null result drops the push silently: the local entry and online stay as they were.
            val remote = ClientApi.createOrder(body) ?: return@launch
            _online.value = true
            // Swaps the entry keyed by the local id for the backend's order, which carries the
            // backend id.
            LocalPrintStore.replaceLocal(localJob.id, toJob(remote))
            if (remote.siteId == SITE_ID) SiteOrderStore.upsert(toSiteOrder(remote))
        }
    }

    /** Send an order status change to the backend. */
    fun updateStatus(orderId: String, status: String) {
        // The patch result is ignored and no local store is changed here.
        scope.launch { ClientApi.patchStatus(orderId, status) }
    }

    /**
     * Colour and duplex are inferred from the serviceId prefix and suffix, e.g. "color_duplex"
     * sets both. Unknown statuses fall back to WAITING_PICKUP, fileSize is not carried and becomes
     * 0, and 1235 cents becomes 12.35 yuan.
     */
    fun toJob(r: RemoteOrder): PrintJob = PrintJob(
        id = r.id,
        printerId = r.printerId,
        printerName = r.printerName,
        fileSize = 0L,
        copies = r.copies,
        pageCount = r.pages,
        materialId = r.materialId,
        materialName = r.material,
        serviceId = r.serviceId,
        serviceName = r.service,
        isColor = r.serviceId.startsWith("color"),
        isDuplex = r.serviceId.endsWith("duplex"),
        securityType = if (r.mode == "manual") JobSecurityType.SENSITIVE_MANUAL_TRIGGER else JobSecurityType.NORMAL_IMMEDIATE,
        status = when (r.status) {
            "waiting_trigger" -> JobStatus.WAITING_FOR_TRIGGER
            "printing" -> JobStatus.PRINTING
            "done" -> JobStatus.COMPLETED
            "waiting_pickup" -> JobStatus.WAITING_PICKUP
            else -> JobStatus.WAITING_PICKUP
        },
        totalPriceYuan = r.amountCents / 100.0,
        pickupCode = r.pickupCode,
        footerEnabled = r.footer,
        createdAtTimestamp = r.createdAt,
        gatewayJobId = r.jobId,
    )

    /** Maps a backend order to a SiteOrder. */
    fun toSiteOrder(r: RemoteOrder): SiteOrder = SiteOrder(
        id = r.id,
        pickupCode = r.pickupCode,
        printerName = r.printerName,
        pages = r.pages,
        copies = r.copies,
        materialName = r.material,
        serviceName = r.service,
        amountYuan = r.amountCents / 100.0,
        createdAt = r.createdAt,
        pickedUp = r.status == "done",
        footerPrinted = r.footer,
        jobId = r.jobId,
        status = r.status,
    )
}
