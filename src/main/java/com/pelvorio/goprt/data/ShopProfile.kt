package com.pelvorio.goprt.data

/**
 * Shop-side identity.
 */
data class ShopProfile(
    val shopName: String = "",
    val address: String = "",
    val ownerName: String = "",
    val idNumber: String = "",         // 证件号
    val phone: String = "",
    val phoneVerified: Boolean = false,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val avatarUri: String? = null,
    // 支付宝收款账户
    val alipayAccount: String = "",
    val alipayName: String = ""
)
