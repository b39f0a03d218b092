/*
 * Keeps print jobs and printers in memory for the whole process, and screens observe them through
 * StateFlows. A new job is added to the front of the list by submitJob and pushed through
 * OrderSync. triggerPickup, confirmPickedUp and the delayed step after an immediate submit then
 * move it through PRINTING, WAITING_PICKUP and COMPLETED via updateStatus. replaceAll, upsert and
 * replaceLocal merge jobs that come from elsewhere into the same list. Printer lookup checks the
 * fixed nearbyPrinters first, then the sites written by loadOnlineSites, and prices are the unit
 * price times pages times copies.
 */
package com.pelvorio.goprt.data

import com.pelvorio.goprt.data.model.JobSecurityType
import com.pelvorio.goprt.data.model.JobStatus
import com.pelvorio.goprt.data.model.PrintCatalog
import com.pelvorio.goprt.data.model.PrintJob
import com.pelvorio.goprt.data.model.Printer
import com.pelvorio.goprt.data.model.PrinterState
import com.pelvorio.goprt.data.model.PrinterStatus
import com.pelvorio.goprt.data.remote.ApplicationApi
import com.pelvorio.goprt.data.remote.GatewayApi
import com.pelvorio.goprt.data.remote.OrderSync
import java.security.SecureRandom
import kotlin.math.ceil
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 本地打印任务仓库（单例内存仓库）。
 *
 * 页面订阅 [jobs] 的 StateFlow，新订单会立即出现在列表顶部。
 */
object LocalPrintStore {

    /** 示例演示文档：名称 / 大小 / 页数。 */
    data class DemoFile(val name: String, val size: Long, val pages: Int)

    /**
     * Each call builds a new DemoFile from the same literals, so any two results are equal as
     * data-class values.
     */
    fun demoFile(): DemoFile {
        // 固定常量组合演示文档参数，不携带运行时数据。
        return DemoFile(
            name = "合同扫描件_保密.pdf",
            size = 380000,
            pages = 3
        )
    }

    /** 用于演示预览的转换页数（声明页数小于 4 时加 1，否则不变）。仅为纯函数。 */
    fun simulatedConvertedPages(declaredPages: Int): Int {
        // Example: 3 gives 4 and 4 gives 4; 0 gives 1 and -1 gives 0, because nothing bounds the
        // input.
        return if (declaredPages < 4) declaredPages + 1 else declaredPages
    }

    /** 按文件大小估算页数（约 60000 字节一页，限定在 1..50）。 */
    fun estimatePages(sizeBytes: Long): Int {
        // Example: 380000 bytes is 6.33 pages, rounded up to 7. Zero or negative sizes round up to
        // 0 or less, which the coercion lifts to 1. 5000000 bytes gives 84, which is capped at 50.
        return ceil(sizeBytes / 60000.0).toInt().coerceIn(1, 50)
    }

    /** 附近的演示打印点位。 */
    val nearbyPrinters: List<Printer> = listOf(
        Printer(
            id = "p1", name = "赵叔家共享打印点", ipAddress = "192.168.1.105",
            locationDescription = "3 号楼 2 单元 101 室",
            distanceMeters = 120,
            prices = PrintCatalog.defaultPriceTable(0.2),
            openFrom = 480, openTo = 1320,
            status = PrinterStatus(PrinterState.IDLE, true, 342)
        ),
        Printer(
            id = "p2", name = "社区便利店（收银台）", ipAddress = "192.168.1.120",
            locationDescription = "小区西门底商",
            distanceMeters = 50,
            // 该点位不提供 A5 彩色双面
            prices = PrintCatalog.defaultPriceTable(0.3)
                .filterKeys { it != PrintCatalog.priceKey("a5", "color-duplex") },
            openFrom = 420, openTo = 1380,
            status = PrinterStatus(PrinterState.IDLE, true, 1205)
        ),
        Printer(
            id = "p3", name = "物业前台自助机", ipAddress = "192.168.1.130",
            locationDescription = "1 号楼大堂",
            distanceMeters = 260,
            prices = PrintCatalog.restrict(
                PrintCatalog.defaultPriceTable(0.5), listOf("a4", "a5"), listOf("bw")
            ),
            openFrom = 540, openTo = 1080,
            status = PrinterStatus(PrinterState.PRINTING, true, 518)
        ),
        Printer(
            id = "p4", name = "7 号楼邻家打印", ipAddress = "192.168.1.141",
            locationDescription = "7 号楼 1 单元 402 室",
            distanceMeters = 180,
            prices = PrintCatalog.restrict(
                PrintCatalog.defaultPriceTable(0.25), listOf("a4"), listOf("bw", "color")
            ),
            openFrom = null, openTo = null,
            status = PrinterStatus(PrinterState.IDLE, true, 96)
        ),
        Printer(
            id = "p5", name = "快递驿站打印角", ipAddress = "192.168.1.160",
            locationDescription = "小区北门快递驿站",
            distanceMeters = 320,
            prices = PrintCatalog.restrict(
                PrintCatalog.defaultPriceTable(0.35), listOf("a4"), listOf("bw")
            ),
            openFrom = 480, openTo = 1200,
            status = PrinterStatus(PrinterState.IDLE, true, 41)
        )
    )

    /**
     * Nothing here cancels this scope, so delayed status changes outlive the caller that started
     * them. The SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The seed list is already newest-first, because demo-1 is 93.6 million ms old and demo-2 is
     * 180 million ms old. Both timestamps are computed once, when the object is first initialized.
     */
    private val _jobs = MutableStateFlow(
        // 预置两条已完成的演示订单
        listOf(
            PrintJob(
                id = "demo-1",
                printerId = "p1",
                printerName = "赵叔家共享打印点",
                fileSize = 486000L,
                pageCount = 4,
                copies = 1,
                materialId = "a4",
                materialName = "A4",
                serviceId = "bw-duplex",
                serviceName = "黑白双面",
                isColor = false,
                isDuplex = true,
                securityType = JobSecurityType.SENSITIVE_MANUAL_TRIGGER,
                status = JobStatus.COMPLETED,
                totalPriceYuan = 1.52,
                pickupCode = "A-8920",
                createdAtTimestamp = System.currentTimeMillis() - 93_600_000L
            ),
            PrintJob(
                id = "demo-2",
                printerId = "p2",
                printerName = "社区便利店（收银台）",
                fileSize = 212000L,
                pageCount = 2,
                copies = 2,
                materialId = "a3",
                materialName = "A3",
                serviceId = "color",
                serviceName = "彩色打印",
                isColor = true,
                isDuplex = false,
                securityType = JobSecurityType.NORMAL_IMMEDIATE,
                status = JobStatus.COMPLETED,
                totalPriceYuan = 3.6,
                pickupCode = "A-8915",
                createdAtTimestamp = System.currentTimeMillis() - 180_000_000L
            )
        )
    )
    /**
     * This is a read-only view, and every write to the list happens inside this object.
     */
    val jobs: StateFlow<List<PrintJob>> = _jobs.asStateFlow()

    /**
     * 在线站点列表（对应 [ApplicationApi.sites]）。
     * 初始为空，[loadOnlineSites] 后写入。
     */
    private val _onlinePrinters = MutableStateFlow<List<Printer>>(emptyList())
    /**
     * The getter hands out the backing flow typed as StateFlow, so observers see each list that
     * loadOnlineSites assigns.
     */
    val onlinePrinters: StateFlow<List<Printer>> get() = _onlinePrinters

    /** 用服务端账单列表整体替换本地（按创建时间倒序）。 */
    fun replaceAll(list: List<PrintJob>) {
        // Any job missing from the list is dropped, including local jobs just submitted. The sort
        // is stable, so jobs with equal timestamps keep the caller's order.
        _jobs.value = list.sortedByDescending { it.createdAtTimestamp }
    }

    /** 按 id 更新一条订单；不存在时插入并按创建时间倒序排列。 */
    fun upsert(job: PrintJob) {
        // update reruns the lambda if another writer changed the list in between, which is why the
        // lambda only builds a new list and has no side effects.
        _jobs.update { list ->
            val idx = list.indexOfFirst { it.id == job.id }
            // When ids are duplicated, only the first match is replaced.
            if (idx >= 0) {
                // A replaced job keeps its position with no re-sort, even when its
                // createdAtTimestamp differs from the old one.
                list.toMutableList().also { it[idx] = job }
            } else (listOf(job) + list).sortedByDescending { it.createdAtTimestamp }
        }
    }

    /** 把 id 为 [localId] 的本地账单替换为 [job]。 */
    fun replaceLocal(localId: String, job: PrintJob) {
        // An unknown localId leaves the list unchanged, and nothing is inserted or re-sorted. A copy
        // of [job] that the live stream delivered first is dropped, so the id stays unique.
        _jobs.update { list ->
            if (list.none { it.id == localId }) list
            else list.filter { it.id != job.id }.map { if (it.id == localId) job else it }
        }
    }

    /**
     * 拉取在线站点列表（[ApplicationApi.sites]），
     * 写入 [_onlinePrinters] 供首页展示。失败时写入空列表。
     */
    suspend fun loadOnlineSites() {
        // 站点无价格表时使用默认价格表。
        val sites = runCatching { ApplicationApi.sites() }.getOrElse { emptyList() }
        // A failed call writes an empty list, which clears any sites loaded earlier. Every site
        // gets the fixed 0..1440 window, zero distance and an idle, online status, whatever the
        // site data holds.
        _onlinePrinters.value = sites.map { s ->
            Printer(
                id = s.id, name = s.name, ipAddress = "", locationDescription = s.address,
                distanceMeters = 0,
                prices = if (s.prices.isNotEmpty()) s.prices else PrintCatalog.defaultPriceTable(0.20),
                openFrom = 0, openTo = 1440,
                status = PrinterStatus(PrinterState.IDLE, true, 0)
            )
        }
    }

    /**
     * A nearby printer wins over an online site that has the same id. The result is null only when
     * neither list holds the id.
     */
    fun printerById(id: String): Printer? = nearbyPrinters.find { it.id == id } ?: _onlinePrinters.value.find { it.id == id }

    /** 计算某点位 + 材料 + 服务组合的总价。 */
    fun priceFor(printer: Printer, materialId: String, serviceId: String, pages: Int, copies: Int): Double {
        // A material and service pair the printer doesn't price yields 0.0 in total instead of an
        // error. Example: a unit of 0.2 with 3 pages and 2 copies gives about 1.2, subject to
        // floating-point rounding.
        val unit = printer.priceOf(materialId, serviceId) ?: 0.0
        return unit * pages * copies
    }

    /** 某点位第一个可用的服务（一个都没有时返回 bw）。 */
    fun firstAvailableService(printer: Printer, materialId: String): String =
        PrintCatalog.services.firstOrNull { printer.supports(materialId, it.id) }?.id ?: "bw"

    /** 某点位第一个可用的材料（一个都没有时返回 a4）。 */
    fun firstAvailableMaterial(printer: Printer): String =
        PrintCatalog.materials.firstOrNull { mat -> PrintCatalog.services.any { printer.supports(mat.id, it.id) } }?.id ?: "a4"

    /**
     * 把一笔打印订单写入仓库。
     * [securityType] == NORMAL_IMMEDIATE 时直接进入打印中，稍后转为待取件；
     * 其余进入 WAITING_FOR_TRIGGER 等待触发取件。
     */
    fun submitJob(
        printer: Printer,
        fileSize: Long,
        pageCount: Int,
        copies: Int,
        materialId: String,
        serviceId: String,
        securityType: JobSecurityType,
        footerEnabled: Boolean = true,
        gatewayJobId: String = "",
        pickupCode: String = ""
    ): PrintJob {
        // Only NORMAL_IMMEDIATE starts printing at once, and every other security type waits for
        // triggerPickup.
        val isImmediate = securityType == JobSecurityType.NORMAL_IMMEDIATE
        // An unknown id falls back to the first catalog entry, so the stored names and the price
        // use that entry rather than the requested id. first() throws if the catalog list is
        // empty.
        val mat = PrintCatalog.material(materialId) ?: PrintCatalog.materials.first()
        val svc = PrintCatalog.service(serviceId) ?: PrintCatalog.services.first()

        // The id comes from the clock in milliseconds. A page count below 1 is stored and billed
        // as 1, while copies are used as given. The generated pickup code is a number from 1000 to
        // 9998, since the upper bound of nextInt is exclusive.
        val job = PrintJob(
            id = "job-${System.currentTimeMillis()}",
            printerId = printer.id,
            printerName = printer.name,
            fileSize = fileSize,
            pageCount = pageCount.coerceAtLeast(1),
            copies = copies,
            materialId = mat.id,
            materialName = mat.name,
            serviceId = svc.id,
            serviceName = svc.name,
            isColor = svc.isColor,
            isDuplex = svc.isDuplex,
            securityType = securityType,
            status = if (isImmediate) JobStatus.PRINTING else JobStatus.WAITING_FOR_TRIGGER,
            totalPriceYuan = priceFor(printer, mat.id, svc.id, pageCount.coerceAtLeast(1), copies),
            // 未传入取件码时生成本地取件码。
            pickupCode = pickupCode.ifBlank { "A-${SecureRandom().asKotlinRandom().nextInt(1000, 9999)}" },
            footerEnabled = footerEnabled,
            oneTimeToken = java.util.UUID.randomUUID().toString(),
            gatewayJobId = gatewayJobId
        )
        // The job is added to the front without a sort, and it is already in the list before
        // OrderSync.push runs.
        _jobs.update { listOf(job) + it }

        // 把新订单同步推送出去
        OrderSync.push(job)

        // 立即打印：3 秒后直接转为待取件
        if (isImmediate) {
            // This runs on the store's own scope, so it doesn't depend on the caller's lifecycle.
            scope.launch {
                delay(3_000)
                // updateStatus sets WAITING_PICKUP on whatever the job holds at that moment. If
                // the id has left the list, for example through replaceAll, nothing changes.
                updateStatus(job.id, JobStatus.WAITING_PICKUP)
            }
        }
        // The returned copy keeps its initial status, and later changes are visible only through
        // jobs.
        return job
    }

    /** 取件完成 —— 订单标记为已完成并同步状态。 */
    fun confirmPickedUp(jobId: String) {
        // The local status changes first, then the sync call goes out, and neither step checks
        // that the job exists.
        updateStatus(jobId, JobStatus.COMPLETED)
        OrderSync.updateStatus(jobId, "done")
    }

    /**
     * 触发取件打印。
     * 订单带有网关任务号时调用 [GatewayApi.print]，随后等待片刻标记为已完成。
     */
    fun triggerPickup(jobId: String) {
        // The snapshot is taken only to read gatewayJobId. For an unknown id it is null, yet the
        // status calls and the sync call below still run.
        val job = _jobs.value.find { it.id == jobId }
        updateStatus(jobId, JobStatus.PRINTING)
        // 同步订单状态为 printing
        OrderSync.updateStatus(jobId, "printing")
        // An exception from GatewayApi.print ends this coroutine before the COMPLETED step, so the
        // job stays PRINTING.
        scope.launch {
            // 有网关任务号时交给网关打印。
            if (job != null && job.gatewayJobId.isNotBlank()) {
                GatewayApi.print(job.gatewayJobId)
            }
            // The pause starts only after the print call returns, when there is one.
            delay(1_500)
            updateStatus(jobId, JobStatus.COMPLETED)
        }
    }

    /**
     * Every status transition goes through here. It changes only the status and keeps the list
     * order.
     */
    private fun updateStatus(jobId: String, status: JobStatus) {
        // For an unknown id the mapped list equals the current one, and StateFlow emits no new
        // value for an equal list.
        _jobs.update { list ->
            list.map { if (it.id == jobId) it.copy(status = status) else it }
        }
    }
}
