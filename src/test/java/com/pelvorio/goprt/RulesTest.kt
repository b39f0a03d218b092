/*
 * Checks rules and ShopStore persistence without a screen: the default price table and how it is
 * restricted, opening hours across midnight, the shop's round trip through attach, application
 * validation, and SMS login with review-status transitions. ShopStore is a shared object here, so
 * tests that need a known state call resetForDemo or attach first.
 */
package com.pelvorio.goprt

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelvorio.goprt.data.ShopProfile
import com.pelvorio.goprt.data.ShopStatus
import com.pelvorio.goprt.data.ShopStore
import com.pelvorio.goprt.data.model.PrintCatalog
import com.pelvorio.goprt.data.model.isOpenAt
import com.pelvorio.goprt.data.model.openHoursText
import com.pelvorio.goprt.ui.shop.validateApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on: price tables, opening hours, the saved shop. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * With a base of 0.2, the table has 16 entries, or 12 without inkjet. a3:bw-duplex is 3.8 ×
     * 0.2 = 0.76 and a5:bw is 0.6 × 0.2 = 0.12.
     */
    @Test
    fun priceTableFactorsAndRestriction() {
        val t = PrintCatalog.defaultPriceTable(0.2)
        assertEquals(16, t.size)
        assertEquals(0.76, t.getValue("a3:bw-duplex"), 1e-9)
        assertEquals(0.12, t.getValue("a5:bw"), 1e-9)
        assertEquals(12, PrintCatalog.defaultPriceTable(0.2, includeInkjet = false).size)
        val r = PrintCatalog.restrict(t, listOf("a4", "a4-inkjet"), listOf("bw"))
        // "a4" must not also admit "a4-inkjet"'s prefix or another service
        assertEquals(setOf("a4:bw", "a4-inkjet:bw"), r.keys)
    }

    /**
     * Start is inclusive and end is exclusive. 22:00–08:00 holds 23:00 and 07:59 but not 08:00 or
     * 12:00; 08:00–22:00 holds 08:00 but not 22:00. A null start counts as open, and a range that
     * ends before it starts is written with 次日.
     */
    @Test
    fun openHoursAcrossMidnightAndBounds() {
        assertTrue(isOpenAt(22 * 60, 8 * 60, 23 * 60))
        assertTrue(isOpenAt(22 * 60, 8 * 60, 7 * 60 + 59))
        assertFalse(isOpenAt(22 * 60, 8 * 60, 8 * 60))
        assertFalse(isOpenAt(22 * 60, 8 * 60, 12 * 60))
        assertTrue(isOpenAt(8 * 60, 22 * 60, 8 * 60))
        assertFalse(isOpenAt(8 * 60, 22 * 60, 22 * 60))
        assertTrue(isOpenAt(null, 8 * 60, 3))
        assertEquals("22:00–次日 08:00", openHoursText(22 * 60, 8 * 60))
    }

    @Test
    fun savedShopRoundTripsThroughPrefs() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ShopStore.attach(ctx)
        // The padded IP is stored trimmed, as the last assertion checks.
        val p = ShopStore.addPrinter("前台机", " 127.0.0.1 ")
        ShopStore.setOpenHours(p.id, 22 * 60, 8 * 60)
        ShopStore.setPrice(p.id, "a4", "bw", 0.3)
        ShopStore.setFooterEnabled(p.id, false)
        ShopStore.updatePrinter(ShopStore.printer(p.id)!!.copy(transport = "ipp", ippPath = "/ipp/lp", queue = "RAW", driver = "pdf"))
        ShopStore.saveAlipay("pay@example.com", "王五")
        ShopStore.setLocation(31.2, 121.4)
        ShopStore.loginAsSite("13800000001")
        ShopStore.approveForDemo() // not REVIEWING: no change
        // This snapshot is taken after all the edits; attaching after resetForDemo must restore
        // exactly this state.
        val before = ShopStore.state.value

        ShopStore.resetForDemo()
        assertEquals(ShopStatus.NONE, ShopStore.state.value.status)
        assertTrue(ShopStore.state.value.printers.isEmpty())
        ShopStore.attach(ctx)
        assertEquals(before, ShopStore.state.value)
        assertEquals("127.0.0.1", ShopStore.state.value.printers.single().ip)
    }

    /**
     * An 18-digit ID may end in x or X, and errors are listed in field order. A 16-digit ID and a
     * 10-digit phone starting with 2 each fail. A blank ID counts as missing, and with the second
     * and third flags false the phone-verification and printer-test messages follow.
     */
    @Test
    fun applicationValidation() {
        val full = ShopProfile("站", "路", "人", "11010119900101123x", "13800000001")
        assertEquals(emptyList<String>(), validateApplication(full, true, true, true, true))
        assertEquals(listOf("身份证号格式不对（15 位或 18 位，末位可为 X）", "手机号格式不对（11 位，1 开头）"),
            validateApplication(full.copy(idNumber = "1101011990010112", phone = "2380000000"), true, true, true, true))
        assertEquals(listOf("请填写身份证号", "请先完成手机号验证", "请先测试打印机能否正常打印"),
            validateApplication(full.copy(idNumber = " "), true, false, false, true))
    }

    /**
     * A code is tied to its phone and expires, and both the phone and the code are trimmed before
     * they are compared.
     */
    @Test
    fun smsCodeLoginAndReviewStatusRules() {
        ShopStore.resetForDemo()
        val code = ShopStore.sendSmsCode(" 13800000002 ")
        assertFalse(ShopStore.verifySmsCode("13800000003", code))
        // Picks a wrong code that can never equal the real one.
        assertFalse(ShopStore.verifySmsCode("13800000002", if (code == "1000") "1001" else "1000"))
        // Forces the code to expire by setting the private smsExpireAt field into the past through
        // reflection.
        ShopStore::class.java.getDeclaredField("smsExpireAt").apply { isAccessible = true }.setLong(null, System.currentTimeMillis() - 1)
        assertFalse(ShopStore.verifySmsCode("13800000002", code))
        assertFalse(ShopStore.state.value.profile.phoneVerified)
        val fresh = ShopStore.sendSmsCode("13800000002")
        assertTrue(ShopStore.verifySmsCode("13800000002 ", " $fresh"))
        assertTrue(ShopStore.state.value.profile.phoneVerified)

        // A blank number and another number are refused, while the verified number logs in even
        // with padding.
        assertFalse(ShopStore.loginAsSite("  "))
        assertFalse(ShopStore.loginAsSite("13800000009"))
        assertTrue(ShopStore.loginAsSite(" 13800000002"))
        assertEquals("13800000002", ShopStore.currentPhone())

        // The status text is trimmed and read regardless of case. An unknown value such as paused,
        // and resetStaleApplication, both leave TRIAL in place, while rejected goes back to NONE.
        ShopStore.syncReviewStatus(" TRIAL ")
        assertEquals(ShopStatus.TRIAL, ShopStore.state.value.status)
        ShopStore.syncReviewStatus("paused")
        assertEquals(ShopStatus.TRIAL, ShopStore.state.value.status)
        ShopStore.resetStaleApplication()
        assertEquals(ShopStatus.TRIAL, ShopStore.state.value.status)
        ShopStore.syncReviewStatus("rejected")
        assertEquals(ShopStatus.NONE, ShopStore.state.value.status)
    }
}
