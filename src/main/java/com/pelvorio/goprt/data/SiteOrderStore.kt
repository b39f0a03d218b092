/*
 * Holds the site's order list in one process-wide StateFlow, seeded at first use with four sample
 * orders timed relative to the clock. Readers collect orders, and writers change the list through
 * atomic update calls or by setting the value outright. The three mark methods patch the matching
 * order locally first and then push a status string to OrderSync. replaceAll and upsert keep the
 * list newest first, while add only prepends.
 */
package com.pelvorio.goprt.data

import com.pelvorio.goprt.data.remote.OrderSync
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 站点待打印订单队列，按创建时间倒序保存。
 *
 * 启动时用假数据预填几条。
 */
object SiteOrderStore {

    /**
     * seed() runs once, when the object is first touched, so the sample createdAt values count
     * back from that moment.
     */
    private val _orders = MutableStateFlow(seed())
    val orders: StateFlow<List<SiteOrder>> = _orders.asStateFlow()

    /** 启动期一次性预填几条假数据。 */
    private fun seed(): List<SiteOrder> {
        val now = System.currentTimeMillis()
        val minute = 60_000L
        return listOf(
            SiteOrder(
                id = "so-1", pickupCode = "A-1289", printerName = "站点打印机",
                copies = 3, pages = 1, materialName = "A4", serviceName = "黑白打印", amountYuan = 0.60,
                createdAt = now - 6 * minute
            ),
            SiteOrder(
                id = "so-2", pickupCode = "A-1288", printerName = "站点打印机",
                copies = 8, pages = 2, materialName = "A4", serviceName = "黑白双面", amountYuan = 6.08,
                createdAt = now - 26 * minute
            ),
            SiteOrder(
                id = "so-3", pickupCode = "A-1287", printerName = "站点打印机",
                copies = 2, pages = 1, materialName = "A4", serviceName = "彩色打印", amountYuan = 1.20,
                createdAt = now - 55 * minute, pickedUp = true
            ),
            SiteOrder(
                id = "so-4", pickupCode = "A-1286", printerName = "站点打印机",
                copies = 1, pages = 1, materialName = "A5", serviceName = "黑白打印", amountYuan = 0.12,
                createdAt = now - 180 * minute, pickedUp = true
            )
        )
    }

    /** 整表替换，按创建时间倒序排列。 */
    fun replaceAll(list: List<SiteOrder>) {
        // The sort is stable, so orders with equal createdAt keep their input order.
        _orders.value = list.sortedByDescending { it.createdAt }
    }

    /**
     * 新订单到达 / 编辑更新：同 id 用新值替换，否则加入后按创建时间倒序排列。
     */
    fun upsert(order: SiteOrder) {
        _orders.update { list ->
            val idx = list.indexOfFirst { it.id == order.id }
            // A known id is replaced in place without re-sorting, so a changed createdAt leaves
            // the order where it was. A new order is sorted in; for example, one created 10
            // minutes ago lands between so-1 (6 min) and so-2 (26 min).
            if (idx >= 0) list.toMutableList().also { it[idx] = order }
            else (listOf(order) + list).sortedByDescending { it.createdAt }
        }
    }

    fun markPrinted(id: String) {
        _orders.update { list ->
            list.map {
                // An unknown id leaves the list unchanged, but the status is still sent below.
                if (it.id == id) it.copy(pickedUp = false, status = "waiting_pickup") else it
            }
        }
        OrderSync.updateStatus(id, "waiting_pickup")
    }

    fun markFailed(id: String, reason: String) {
        _orders.update { list ->
            list.map {
                if (it.id == id) it.copy(status = "failed") else it
            }
        }
        OrderSync.updateStatus(id, "failed")
    }

    /**
     * Locally only pickedUp changes and status keeps its prior value, while "done" is what gets
     * sent.
     */
    fun markPicked(id: String) {
        _orders.update { list ->
            list.map {
                if (it.id == id) it.copy(pickedUp = true) else it
            }
        }
        OrderSync.updateStatus(id, "done")
    }

    /** 加单 —— 插到队列顶部。 */
    fun add(order: SiteOrder) {
        // There is no sort and no id check here, so an older or duplicate order can sit on top;
        // upsert is the path that replaces by id.
        _orders.update { listOf(order) + it }
    }
}
