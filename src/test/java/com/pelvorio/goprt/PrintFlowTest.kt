/*
 * Drives the user's print order and order list in MainActivity through the Compose test API, then
 * checks the result in LocalPrintStore and in the server's orders that serverOrders returns. Each
 * test first calls jobsAfterPull to get a baseline job count after the initial pull has landed. It
 * then submits through submitFile or the demo file and waits for the count to grow by one. Jobs
 * are filed locally and come back under a server id, and pushed waits for that before server-side
 * fields are compared.
 */
package com.pelvorio.goprt

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.pelvorio.goprt.data.LocalPrintStore
import com.pelvorio.goprt.data.model.JobStatus
import com.pelvorio.goprt.data.model.PrintJob
import com.pelvorio.goprt.data.remote.OrderSync
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J3 print order and J4 orders, from the home screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PrintFlowTest {
    /**
     * Launches MainActivity before each test; compose.activity is that instance, and it is the one
     * used to share and pick files.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** Opens 赵叔家共享打印点 (A4 黑白 ¥0.20/页) and submits a picked PDF of [pages] pages. */
    private fun submitPdf(pages: Int, manual: Boolean = false) = submitFile("doc$pages.pdf", pdf(pages), manual)

    /** Opens 赵叔家共享打印点 and submits the picked file [name] holding [bytes]. */
    private fun submitFile(name: String, bytes: ByteArray, manual: Boolean = false) {
        // Waits until OrderSync is online so the submission is not made before the app can reach
        // the server; waitUntil fails the test with a timeout after 10 s.
        compose.waitUntil(10_000) { OrderSync.online.value }
        compose.tap("赵叔家共享打印点")
        compose.onNodeWithText("选择文件").performClick()
        // Tapping 选择文件 starts a picker, and answerPicker answers it on the activity with the file
        // that shareFile builds from the name and bytes.
        answerPicker(compose.activity, shareFile(compose.activity, name, bytes))
        compose.waitForIdle()
        // A manual job is switched to 到店触发打印 before submitting, so it waits for a trigger at the
        // site instead of printing straight away.
        if (manual) compose.tap("到店触发打印")
        compose.tap("提交打印")
    }

    /** The number of jobs once the app holds the server's orders: OrderSync goes online just before it pulls them. */
    private fun jobsAfterPull(): Int {
        // Counting starts only once every server order is present locally by id; a pull landing
        // after the count would raise it and break the before + 1 checks in the tests.
        compose.waitUntil(10_000) { OrderSync.online.value && serverOrders().all { o -> LocalPrintStore.jobs.value.any { it.id == o.getString("id") } } }
        return LocalPrintStore.jobs.value.size
    }

    /**
     * The tests rely on the store listing the newest job first.
     */
    private fun newestJob(): PrintJob = LocalPrintStore.jobs.value.first()

    /** The job filed with [pickupCode], once it is back under the server's id. */
    private fun pushed(pickupCode: String): PrintJob {
        // Passes only when exactly one job has this pickup code and its id starts with ord-, that
        // is, once the job is held under the server's id and no second entry with the same code
        // remains.
        compose.waitUntil(10_000) { LocalPrintStore.jobs.value.filter { it.pickupCode == pickupCode }.let { it.size == 1 && it[0].id.startsWith("ord-") } }
        return LocalPrintStore.jobs.value.single { it.pickupCode == pickupCode }
    }

    /**
     * Matches the server order by pickup code, because the code stays the same while the job's id
     * changes.
     */
    private fun serverStatus(job: PrintJob) = serverOrders().single { it.optString("pickupCode") == job.pickupCode }.getString("status")

    /**
     * One page of A4 black-and-white at ¥0.20 a page gives 1 × 0.20 = ¥0.20 locally and 20 cents
     * on the server. Without the manual switch, the server order is already printing and the job
     * carries a gj- gateway id.
     */
    @Test
    fun matchingPdfIsFiledAtItsPriceAndReachesTheServer() {
        val before = jobsAfterPull()
        submitPdf(1)
        compose.waitUntil(10_000) { LocalPrintStore.jobs.value.size == before + 1 }
        val job = pushed(newestJob().pickupCode)
        assertEquals(1, job.pageCount)
        assertEquals(0.2, job.totalPriceYuan, 1e-9)
        assertTrue(job.gatewayJobId.startsWith("gj-"))
        val remote = serverOrders().single { it.getString("id") == job.id }
        assertEquals(20, remote.getInt("amountCents"))
        assertEquals("printing", remote.getString("status"))
        compose.onNodeWithText("我的订单").assertExists()
    }

    /**
     * A 3-page PDF against a single declared page triggers a warning. Cancel asks the gateway to
     * cancel its job, which shows in the backend log, and files nothing. Submitting again and
     * confirming bills 3 × 0.20 = ¥0.60.
     */
    @Test
    fun pageMismatchAsksThenConfirmBillsActualPagesOrCancelFilesNothing() {
        val before = jobsAfterPull()
        submitPdf(3)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("取消").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("文件声明 1 页，转换后实际 3 页，将按实际页数计费。").assertExists()
        compose.onNodeWithText("取消").performClick()
        // The gateway job number is not known here, so the log is matched against a pattern for
        // any gj- id.
        compose.waitUntil(10_000) { File("stubs/run/backend.log").readText().contains(Regex("/api/gateway/jobs/gj-\\d+/cancel")) }
        assertEquals(before, LocalPrintStore.jobs.value.size)

        // The picked file is still selected after the cancel, so tapping 提交打印 alone brings the
        // question back.
        compose.tap("提交打印")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("按 3 页提交").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("按 3 页提交").performClick()
        compose.waitUntil(10_000) { LocalPrintStore.jobs.value.size == before + 1 }
        assertEquals(3, newestJob().pageCount)
        assertEquals(0.6, newestJob().totalPriceYuan, 1e-9)
    }

    /**
     * A plain text file is refused with a toast that names the file, and no job is added.
     */
    @Test
    fun unreadableFileIsRefusedUnderItsOwnName() {
        val before = jobsAfterPull()
        submitFile("值班表.txt", "周一 张三".toByteArray())
        compose.waitUntil(10_000) { ShadowToast.showedToast("无法读取文件「值班表.txt」，请导出 PDF 再打印") }
        assertEquals(before, LocalPrintStore.jobs.value.size)
    }

    /**
     * The demo file declares 3 pages and converts to 4, so confirming bills 4 × 0.20 = ¥0.80; no
     * file is picked in this test.
     */
    @Test
    fun demoFileAsksWithoutAnUploadAndIsBilledAtItsConvertedPages() {
        val before = jobsAfterPull()
        compose.tap("赵叔家共享打印点")
        compose.tap("使用示例文件")
        compose.tap("提交打印")
        compose.onNodeWithText("文件声明 3 页，转换后实际 4 页，将按实际页数计费。").assertExists()
        compose.tap("按 4 页提交")
        compose.waitUntil(10_000) { LocalPrintStore.jobs.value.size == before + 1 }
        assertEquals(4, newestJob().pageCount)
        assertEquals(0.8, newestJob().totalPriceYuan, 1e-9)
    }

    /**
     * A manual job waits for a trigger. Tapping 到店打印 sets the server order to printing, and the
     * local job is then expected as COMPLETED. A server PATCH to waiting_pickup brings the job to
     * WAITING_PICKUP with a 确认取件 button, and tapping it sets the server to done and the job to
     * COMPLETED.
     */
    @Test
    fun manualJobPrintsAtThePrinterAndPickUpIsConfirmed() {
        val before = jobsAfterPull()
        submitPdf(1, manual = true)
        compose.waitUntil(10_000) { LocalPrintStore.jobs.value.size == before + 1 }
        val job = pushed(newestJob().pickupCode)
        assertEquals(JobStatus.WAITING_FOR_TRIGGER, job.status)
        compose.onAllNodesWithText("到店打印").onFirst().performClick() // the newest job is on top
        compose.waitUntil(10_000) { serverStatus(job) == "printing" }
        compose.waitUntil(10_000) { LocalPrintStore.jobs.value.first { it.id == job.id }.status == JobStatus.COMPLETED }

        // the site prints it and the server says it waits for pick-up
        backend("PATCH", "/api/client/orders/${job.id}", JSONObject().put("status", "waiting_pickup"))
        // Waits for both the synced status and the 确认取件 button, since the tap needs the node on
        // screen.
        compose.waitUntil(10_000) {
            LocalPrintStore.jobs.value.first { it.id == job.id }.status == JobStatus.WAITING_PICKUP &&
                compose.onAllNodesWithText("确认取件").fetchSemanticsNodes().isNotEmpty()
        }
        compose.tap("确认取件")
        compose.waitUntil(10_000) { serverStatus(job) == "done" }
        assertEquals(JobStatus.COMPLETED, LocalPrintStore.jobs.value.first { it.id == job.id }.status)
    }
}
