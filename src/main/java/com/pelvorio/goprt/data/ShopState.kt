/*
 * Immutable snapshot of a shop's application: its printers, profile, review status, timestamps and
 * money counters, plus properties derived from them. canSubmit requires a tested printer, at least
 * one printer with prices and a complete profile. Trial progress is computed from trialStartAt
 * against the current clock on each read.
 */
package com.pelvorio.goprt.data

data class ShopState(
    val printers: List<ShopPrinter> = emptyList(),
    val profile: ShopProfile = ShopProfile(),
    val status: ShopStatus = ShopStatus.NONE,
    val submittedAt: Long? = null,
    val trialStartAt: Long? = null,
    val formalAt: Long? = null,
    val feePaidCents: Int = 0,
    val reviewNote: String = "",
    /** 可提现余额（分） */
    val withdrawableCents: Int = 0,
    val withdrawnCents: Int = 0,
    val lastWithdrawAt: Long? = null,
    /** 技术服务费比例（0.08 = 8%） */
    val techFeeRate: Double = ShopStore.DEFAULT_TECH_FEE_RATE,
) {
    /** 试运行天数 */
    val trialDays: Int get() = 30

    val trialElapsedDays: Int
        get() {
            val start = trialStartAt ?: return 0
            // Whole days since trial start, truncated by integer division, so 36 hours elapsed
            // gives 1. Returns 0 while trialStartAt is null.
            return ((System.currentTimeMillis() - start) / (86400_000L)).toInt()
        }

    /**
     * Clamped at 0, so from day 31 on this reports 0 rather than a negative count.
     */
    val trialRemainingDays: Int get() = (trialDays - trialElapsedDays).coerceAtLeast(0)

    val testedPrinter: ShopPrinter? get() = printers.firstOrNull { it.tested }

    val hasPricedPrinter: Boolean get() = printers.any { it.prices.isNotEmpty() }

    /** 资料是否完整（联系电话须先验证） */
    val profileComplete: Boolean
        get() = profile.shopName.isNotBlank() && profile.address.isNotBlank() &&
                profile.ownerName.isNotBlank() && profile.idNumber.length >= 15 &&
                profile.phone.isNotBlank() && profile.phoneVerified &&
                profile.latitude != null && profile.longitude != null

    /** 申请门槛：三件必办齐备 */
    val canSubmit: Boolean get() = testedPrinter != null && hasPricedPrinter && profileComplete

    /** 是否已绑定支付宝收款账户 */
    val alipayReady: Boolean
        get() = profile.alipayAccount.isNotBlank() && profile.alipayName.isNotBlank()
}
