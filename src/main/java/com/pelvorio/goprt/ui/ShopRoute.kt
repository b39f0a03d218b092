/*
 * Site-side sub-pages; the detail and price pages each carry a printerId.
 */
package com.pelvorio.goprt.ui

/** 站点端可进入的二级页面。 */
sealed interface ShopRoute {
    data object Apply : ShopRoute
    data object MapPicker : ShopRoute
    data class PrinterDetail(val printerId: String) : ShopRoute
    data class Prices(val printerId: String) : ShopRoute
}
