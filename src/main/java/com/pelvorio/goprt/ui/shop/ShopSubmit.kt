/*
 * Passes the current profile, the total printer count, the count of printers with any prices, and
 * the given price map to ApplicationApi.submit.
 */
package com.pelvorio.goprt.ui.shop

import androidx.compose.runtime.State
import com.pelvorio.goprt.data.ShopState
import com.pelvorio.goprt.data.remote.ApplicationApi

/** Submits the shop profile, printer counts and prices. */
suspend fun submitShop(prices: Map<String, Double>, shop: State<ShopState>) {
    ApplicationApi.submit(
        shop.value.profile,
        shop.value.printers.size,
        shop.value.printers.count { it.prices.isNotEmpty() },
        prices,
    )
}
