/*
 * Models a printer whose prices are stored per material and service combination, looked up by the
 * key from PrintCatalog.priceKey. A combination counts as supported exactly when that key has a
 * price. Opening-hour text and open checks pass openFrom and openTo to outside helpers.
 */
package com.pelvorio.goprt.data.model

/** 打印机实体（按 材质+服务 的组合定价） */
data class Printer(
    val id: String,
    val name: String,
    val ipAddress: String,
    val port: Int = 9100,
    val snmpPort: Int = 161,
    val locationDescription: String = "",
    val distanceMeters: Int = 0,
    /** 组合价格表：key 由 PrintCatalog.priceKey 生成 */
    val prices: Map<String, Double> = emptyMap(),
    val isShared: Boolean = true,
    /** 营业时间（一天中的分钟数） */
    val openFrom: Int? = null,
    val openTo: Int? = null,
    val footerEnabled: Boolean = true,
    val status: PrinterStatus = PrinterStatus()
) {
    /**
     * Returns null when the combination has no entry.
     */
    fun priceOf(materialId: String, serviceId: String): Double? = prices[PrintCatalog.priceKey(materialId, serviceId)]
    
    /**
     * Returns 0.0 for an empty price table, so zero here can also mean no prices at all.
     */
    fun minPrice(): Double = prices.values.minOrNull() ?: 0.0

    fun supports(materialId: String, serviceId: String): Boolean = priceOf(materialId, serviceId) != null

    /** 营业时间显示 */
    fun openHoursText(): String = openHoursText(openFrom, openTo)

    /** 此刻是否在营业时间内 */
    fun isOpenNow(nowMinute: Int = currentMinuteOfDay()): Boolean = isOpenAt(openFrom, openTo, nowMinute)
}
