/*
 * Describes a printer: its name and address, prices keyed by string, connection settings (driver,
 * transport, queue, IPP path) and optional opening hours as minutes of the day. The hour helpers
 * pass openFrom and openTo to shared model functions, which build the hours text and decide
 * whether a given minute is open.
 */
package com.pelvorio.goprt.data

import com.pelvorio.goprt.data.model.currentMinuteOfDay
import com.pelvorio.goprt.data.model.isOpenAt
import com.pelvorio.goprt.data.model.openHoursText

data class ShopPrinter(
    val id: String,
    val name: String,
    val ip: String,
    val prices: Map<String, Double> = emptyMap(),
    val tested: Boolean = false,
    val sharing: Boolean = false,
    val openFrom: Int? = null,                // opening minute-of-day
    val openTo: Int? = null,                  // closing minute-of-day
    val footerEnabled: Boolean = true,
    val driver: String = "pcl",
    val transport: String = "socket",
    val queue: String = "PASSTHRU",
    val ippPath: String = "/ipp/print"         // IPP print-job resource path
) {
    /** 是否已配置营业时间 */
    val hasOpenHours: Boolean get() = openFrom != null && openTo != null
    val priceCount: Int get() = prices.size
    /**
     * An empty price map gives 0.0, the same as a real zero price.
     */
    fun minPrice(): Double = prices.values.minOrNull() ?: 0.0

    /** 营业时间文案 */
    fun openHoursText(): String = openHoursText(openFrom, openTo)

    /** 当前时间是否在营业时段内 */
    fun isOpenNow(nowMinute: Int = currentMinuteOfDay()): Boolean =
        isOpenAt(openFrom, openTo, nowMinute)
}
