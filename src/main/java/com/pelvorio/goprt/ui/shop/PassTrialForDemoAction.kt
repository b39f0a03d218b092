/*
 * Wraps ShopStore.passTrialForDemo as a no-argument function value for callers.
 */
package com.pelvorio.goprt.ui.shop

import com.pelvorio.goprt.data.ShopStore

class PassTrialForDemoAction(private val store: ShopStore) : () -> Unit {
    override fun invoke() {
        store.passTrialForDemo()
    }
}
