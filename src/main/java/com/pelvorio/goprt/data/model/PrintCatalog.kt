/*
 * Fixed lists of four materials and four services, with lookups by id and price-table helpers
 * keyed "material:service". defaultPriceTable multiplies a base price by per-material and
 * per-service factors into sixteen cells, or twelve without the inkjet paper. restrict then trims
 * such a table to the allowed id lists.
 */
package com.pelvorio.goprt.data.model

/** 打印材料与服务词表。 */
object PrintCatalog {
    val materials = listOf(
        Material("a4", "A4", "普通复印纸 70g"),
        Material("a3", "A3", "普通复印纸 70g"),
        Material("a4-inkjet", "A4 彩喷纸", "高白 120g"),
        Material("a5", "A5", "普通复印纸 70g"),
    )

    val services = listOf(
        ServiceItem("bw", "黑白打印", false, false),
        ServiceItem("bw-duplex", "黑白双面", false, true),
        ServiceItem("color", "彩色打印", true, false),
        ServiceItem("color-duplex", "彩色双面", true, true),
    )

    /**
     * Returns null for an unknown id.
     */
    fun material(id: String) = materials.firstOrNull { it.id == id }
    fun service(id: String) = services.firstOrNull { it.id == id }

    /**
     * restrict splits keys at the first colon, so a material id containing ':' would be split in
     * the wrong place.
     */
    fun priceKey(materialId: String, serviceId: String) = "$materialId:$serviceId"

    /**
     * 默认价格表 = 基准价 × 材料系数 × 服务系数，保留两位小数。
     * includeInkjet 为 false 时不含彩喷纸。
     */
    fun defaultPriceTable(base: Double, includeInkjet: Boolean = true): Map<String, Double> {
        val mFactor = mapOf("a4" to 1.0, "a3" to 2.0, "a4-inkjet" to 1.6, "a5" to 0.6)
        val sFactor = mapOf("bw" to 1.0, "bw-duplex" to 1.9, "color" to 3.0, "color-duplex" to 5.4)
        return buildMap {
            for ((mid, mf) in mFactor) {
                if (mid == "a4-inkjet" && !includeInkjet) continue
                for ((sid, sf) in sFactor) {
                    // For example, with base 0.2, a3 and color-duplex give 0.2 × 2.0 × 5.4 = 2.16.
                    put(priceKey(mid, sid), round2(base * mf * sf))
                }
            }
        }
    }

    /** 按允许的材料 × 服务裁剪一张完整价格表，只保留材料和服务都允许的格子。 */
    fun restrict(
        table: Map<String, Double>,
        materialIds: List<String>,
        serviceIds: List<String>,
    ): Map<String, Double> =
        table.filterKeys { key ->
            key.substringBefore(':') in materialIds && key.substringAfter(':') in serviceIds
        }

    /**
     * kotlin.math.round sends ties to even, so 0.125 becomes 12.5, then 12, and returns 0.12.
     */
    private fun round2(v: Double) = kotlin.math.round(v * 100) / 100
}
