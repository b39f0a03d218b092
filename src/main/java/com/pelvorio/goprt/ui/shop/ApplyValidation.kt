/*
 * Checks the application fields and prerequisites, collecting one message per failed check.
 */
package com.pelvorio.goprt.ui.shop

import com.pelvorio.goprt.data.ShopProfile

/**
 * Eleven digits starting with 1, e.g. "13800138000"; the phone is trimmed before matching.
 */
private val PHONE_PATTERN = Regex("^1\\d{10}$")

/**
 * 校验整个申请资料；返回逐项的中文说明（空列表表示可提交）。
 */
fun validateApplication(profile: ShopProfile, located: Boolean, phoneVerified: Boolean, printerTested: Boolean, printerPriced: Boolean): List<String> = buildList {
    if (profile.shopName.isBlank()) add("请填写站点名称")
    if (profile.address.isBlank()) add("请填写站点地址")
    if (profile.ownerName.isBlank()) add("请填写负责人姓名")
    // A blank value gets only the fill-in message; the format is checked only when something was
    // entered.
    if (profile.idNumber.isBlank()) add("请填写身份证号")
    else if (!ID_PATTERN.matches(profile.idNumber.trim())) add("身份证号格式不对（15 位或 18 位，末位可为 X）")
    if (profile.phone.isBlank()) add("请填写手机号")
    else if (!PHONE_PATTERN.matches(profile.phone.trim())) add("手机号格式不对（11 位，1 开头）")
    if (!phoneVerified) add("请先完成手机号验证")
    if (!located) add("请在地图上标注站点位置")
    if (!printerTested) add("请先测试打印机能否正常打印")
    if (!printerPriced) add("请先给打印机设置价格")
}

/**
 * Either 15 digits, or 17 digits followed by a digit, X or x.
 */
private val ID_PATTERN = Regex("^(\\d{15}|\\d{17}[\\dXx])$")
