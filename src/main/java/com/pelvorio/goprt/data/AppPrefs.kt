/*
 * Keeps the session role and phone, last role, printer host and driver, and saved shop JSON in one
 * private SharedPreferences file. init must run first: until then prefs is null, every getter
 * returns its default and every setter does nothing. Writes use apply, so they reach disk
 * asynchronously.
 */
package com.pelvorio.goprt.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Lightweight SharedPreferences helper for the session role/phone, the last
 * used role, the printer settings and the saved shop state.
 */
object AppPrefs {
    private const val FILE = "goprt_prefs"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        // Only the first call opens the file; later calls keep the existing instance, whatever
        // context they pass.
        if (prefs == null) prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    }

    // --- session ------------------------------------------------------------
    private const val KEY_ROLE = "session_role"
    private const val KEY_PHONE = "session_phone"
    fun role(): String = prefs?.getString(KEY_ROLE, "") ?: ""
    fun setSession(role: String, phone: String?) {
        // A null phone is stored as "", so phone() returns the same value for null and for unset.
        prefs?.edit()?.putString(KEY_ROLE, role)?.putString(KEY_PHONE, phone ?: "")?.apply()
    }
    fun phone(): String = prefs?.getString(KEY_PHONE, "") ?: ""
    fun clearSession() {
        // Clearing the session also drops the last used role.
        prefs?.edit()?.remove(KEY_ROLE)?.remove(KEY_PHONE)?.remove(KEY_LAST_ROLE)?.apply()
    }

    // --- last role ----------------------------------------------------------
    private const val KEY_LAST_ROLE = "last_role"
    fun lastRole(): String = prefs?.getString(KEY_LAST_ROLE, "") ?: ""
    fun setLastRole(role: String) { prefs?.edit()?.putString(KEY_LAST_ROLE, role)?.apply() }

    // --- printer ------------------------------------------------------------
    private const val KEY_PRINTER_HOST = "printer_host"
    fun printerHost(): String = prefs?.getString(KEY_PRINTER_HOST, "") ?: ""
    fun setPrinterHost(host: String) { prefs?.edit()?.putString(KEY_PRINTER_HOST, host)?.apply() }
    private const val KEY_PRINTER_DRIVER = "printer_driver"
    /**
     * Missing or blank values fall back to "pcl", so a stored "" reads as "pcl".
     */
    fun printerDriver(): String = prefs?.getString(KEY_PRINTER_DRIVER, "pcl")?.ifBlank { "pcl" } ?: "pcl"
    fun setPrinterDriver(driver: String) { prefs?.edit()?.putString(KEY_PRINTER_DRIVER, driver)?.apply() }

    // --- saved shop state ---------------------------------------------------
    private const val KEY_SHOP = "shop_state"
    fun getShopJson(): String? = prefs?.getString(KEY_SHOP, null)
    /**
     * Passing null removes the key, so getShopJson returns null again.
     */
    fun setShopJson(value: String?) { prefs?.edit()?.putString(KEY_SHOP, value)?.apply() }
}
