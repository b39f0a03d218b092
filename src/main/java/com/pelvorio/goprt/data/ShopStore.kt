/*
 * Maps each ShopStatus to a Chinese display label, covering every enum value.
 */
package com.pelvorio.goprt.data

fun ShopStatus.label() = when (this) {
    ShopStatus.NONE -> "未申请"
    ShopStatus.REVIEWING -> "审核中"
    ShopStatus.TRIAL -> "试运行"
    ShopStatus.FORMAL -> "正式运营"
}
