package com.pelvorio.goprt.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.pelvorio.goprt.data.model.PrintCatalog
import java.io.File
import java.security.SecureRandom
import java.util.UUID
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/** Maps each ShopStatus to a Chinese display label, covering every enum value. */
fun ShopStatus.label() = when (this) {
    ShopStatus.NONE -> "未申请"
    ShopStatus.REVIEWING -> "审核中"
    ShopStatus.TRIAL -> "试运行"
    ShopStatus.FORMAL -> "正式运营"
}

/**
 * 模拟店铺状态：本地状态机，演示「填写申请表 → 提交 → 平台审核(试运营) → 转正」。
 *
 * 内存 + 尽力落盘到 [AppPrefs]；[attach] 从 [AppPrefs] 恢复已保存的状态。
 */
object ShopStore {
    /** 默认技术服务费比例。 */
    const val DEFAULT_TECH_FEE_RATE = 0.08

    private val _state = MutableStateFlow(ShopState())
    val state: StateFlow<ShopState> = _state.asStateFlow()

    /** 店铺申请表草稿。 */
    private val _applyDraft = MutableStateFlow<ShopProfile?>(null)
    val applyDraft: StateFlow<ShopProfile?> = _applyDraft.asStateFlow()

    fun printer(id: String): ShopPrinter? = _state.value.printers.firstOrNull { it.id == id }

    /** 新增打印机；营业时段默认 8:00–22:00（按天的分钟数）。 */
    fun addPrinter(name: String, ip: String): ShopPrinter {
        // The id is "site-" plus the first 8 characters of a random UUID; the default hours are
        // 480 to 1320 minutes.
        val p = ShopPrinter(
            id = "site-${UUID.randomUUID().toString().take(8)}",
            name = name.ifBlank { "未命名打印机" },
            ip = ip.trim(),
            prices = emptyMap(),
            openFrom = 8 * 60,
            openTo = 22 * 60,
        )
        mutate { it.copy(printers = it.printers + p) }
        return p
    }

    fun updatePrinter(printer: ShopPrinter) {
        // An id that matches no printer leaves the list unchanged.
        mutate { st -> st.copy(printers = st.printers.map { if (it.id == printer.id) printer else it }) }
    }

    /** 删除一台打印机。 */
    fun removePrinter(id: String) {
        mutate { it.copy(printers = it.printers.filter { p -> p.id != id }) }
    }

    fun setTested(id: String, tested: Boolean) {
        mutate { st -> st.copy(printers = st.printers.map { if (it.id == id) it.copy(tested = tested) else it }) }
    }

    /** 当前门店打印设置：取第一台打印机。 */
    fun sitePrinter(): ShopPrinter? = _state.value.printers.firstOrNull()
    fun sitePrices(): Map<String, Double> = sitePrinter()?.prices ?: emptyMap()
    fun siteOpenHours(): Pair<Int?, Int?> {
        // With no printers, both ends are null rather than the 8:00–22:00 defaults.
        val p = sitePrinter() ?: return null to null
        return p.openFrom to p.openTo
    }
    /**
     * With no printers, the footer counts as enabled.
     */
    fun siteFooterEnabled(): Boolean = sitePrinter()?.footerEnabled ?: true

    /** 门店级营业时间，写入所有打印机。 */
    fun setSiteOpenHours(from: Int?, to: Int?) {
        // Site-level setters write to every printer, while the site getters read only the first,
        // so the two views agree only after a site-level write.
        mutate { st -> st.copy(printers = st.printers.map { it.copy(openFrom = from, openTo = to) }) }
    }

    /** 门店级附言开关：所有打印机共用，切换时同步写入。 */
    fun setSiteFooterEnabled(enabled: Boolean) {
        mutate { st -> st.copy(printers = st.printers.map { it.copy(footerEnabled = enabled) }) }
    }

    /** 门店级单项价格：写入所有打印机；null 或 ≤0 视为清除。 */
    fun setSitePrice(materialId: String, serviceId: String, priceYuan: Double?) {
        val key = PrintCatalog.priceKey(materialId, serviceId)
        mutate { st ->
            st.copy(printers = st.printers.map {
                val prices = it.prices.toMutableMap()
                // The same key is set or removed on every printer; with no printers, nothing is
                // stored.
                if (priceYuan == null || priceYuan <= 0.0) prices.remove(key) else prices[key] = priceYuan
                it.copy(prices = prices)
            })
        }
    }

    /** 按打印机设置营业时段（按天的分钟数）。 */
    fun setOpenHours(id: String, from: Int?, to: Int?) {
        mutate { st -> st.copy(printers = st.printers.map { if (it.id == id) it.copy(openFrom = from, openTo = to) else it }) }
    }

    /** 按打印机设置附言开关。 */
    fun setFooterEnabled(id: String, enabled: Boolean) {
        mutate { st -> st.copy(printers = st.printers.map { if (it.id == id) it.copy(footerEnabled = enabled) else it }) }
    }

    /** 按打印机设置共享开关（只改状态）。 */
    fun setSharing(id: String, sharing: Boolean) {
        mutate { st -> st.copy(printers = st.printers.map { if (it.id == id) it.copy(sharing = sharing) else it }) }
    }

    /**
     * 设置单机单项价格（元，null 或 ≤0 视为清除）。
     */
    fun setPrice(printerId: String, materialId: String, serviceId: String, priceYuan: Double?) {
        mutate { st -> st.copy(printers = st.printers.map {
            if (it.id == printerId) {
                val key = PrintCatalog.priceKey(materialId, serviceId)
                val prices = it.prices.toMutableMap()
                if (priceYuan == null || priceYuan <= 0.0) prices.remove(key) else prices[key] = priceYuan
                it.copy(prices = prices)
            } else it
        }) }
    }

    // ---- 门店资料 + 支付宝绑定 ----

    fun saveProfile(profile: ShopProfile) {
        mutate { it.copy(profile = profile) }
    }

    // ---- 店铺申请草稿 ----

    fun updateApplyDraft(profile: ShopProfile) { _applyDraft.value = profile }
    fun clearApplyDraft() { _applyDraft.value = null }

    /**
     * Verification state lives only in memory, so a restart invalidates any pending code.
     */
    private var smsCode: String? = null
    private var smsPhone: String? = null
    private var smsExpireAt: Long = 0L

    /** 模拟短信验证码（1000-9999，5 分钟过期）。 */
    fun sendSmsCode(phone: String): String {
        val code = (1000..9999).random(SecureRandom().asKotlinRandom()).toString()
        smsCode = code
        smsPhone = phone.trim()
        // 5 * 60 * 1000 = 300000 ms after sending.
        smsExpireAt = System.currentTimeMillis() + 5 * 60 * 1000L
        return code
    }

    /**
     * 校验验证码，通过后标记手机号已验证；须与 [sendSmsCode] 的手机号一致且未过期。
     */
    fun verifySmsCode(phone: String, code: String): Boolean {
        // Passes only if a code was sent, the trimmed phone matches the one it was sent to, and
        // the current time is strictly before expiry.
        val ok = smsCode != null && smsPhone == phone.trim() &&
            smsCode == code.trim() && System.currentTimeMillis() < smsExpireAt
        if (ok) mutate { it.copy(profile = it.profile.copy(phone = phone.trim(), phoneVerified = true)) }
        return ok
    }

    fun setLocation(latitude: Double, longitude: Double) {
        mutate { it.copy(profile = it.profile.copy(latitude = latitude, longitude = longitude)) }
    }

    fun setAvatarFromUri(context: Context, uri: Uri) {
        // A fixed file name means each new avatar overwrites the previous one.
        val target = File(context.filesDir, "shop-avatar.jpg")
        // ok is false when the provider returns no stream or the copy throws, and the old avatar
        // is then kept.
        val ok = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            } != null
        }.getOrDefault(false)
        if (ok) setAvatar(target.absolutePath)
    }

    fun avatarBitmap(context: Context): Bitmap? {
        val uri = _state.value.profile.avatarUri ?: return null
        return runCatching {
            // Paths written by setAvatarFromUri start with "/" and are decoded from the file;
            // anything else is parsed as a content URI, and any failure yields null.
            if (uri.startsWith("/")) BitmapFactory.decodeFile(uri)
            else context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }

    fun setAvatar(uri: String?) {
        mutate { it.copy(profile = it.profile.copy(avatarUri = uri)) }
    }

    fun saveAlipay(account: String, name: String) {
        mutate { it.copy(profile = it.profile.copy(alipayAccount = account.trim(), alipayName = name.trim())) }
    }

    /**
     * 模拟提现：支付宝已就绪且有可提现金额时，把可提现全部转入已提现并记录时间。
     */
    fun withdraw(): Boolean {
        val s = _state.value
        // The guard reads a snapshot, but the transfer uses the value inside the update; e.g. 2860
        // withdrawable and 0 withdrawn become 0 and 2860.
        if (!s.alipayReady || s.withdrawableCents <= 0) return false
        mutate {
            it.copy(
                withdrawableCents = 0,
                withdrawnCents = it.withdrawnCents + it.withdrawableCents,
                lastWithdrawAt = System.currentTimeMillis(),
            )
        }
        return true
    }

    // ---- 提交申请 ----

    /**
     * 门店「开店申请」提交：满足 [ShopState.canSubmit] 时转为 REVIEWING（待审核）并记录提交时间。
     */
    fun submitApplication() {
        val s = _state.value
        if (!s.canSubmit) return
        // A negative balance is raised to 0 on submission.
        mutate { it.copy(status = ShopStatus.REVIEWING, submittedAt = System.currentTimeMillis(),
            withdrawableCents = it.withdrawableCents.coerceAtLeast(0)) }
    }

    /** 把遗留的待审核状态重置为 NONE。 */
    fun resetStaleApplication() {
        // Only REVIEWING is reset; TRIAL and FORMAL stay as they are.
        mutate { if (it.status == ShopStatus.REVIEWING) it.copy(status = ShopStatus.NONE) else it }
    }

    /** 按远端审核状态同步本地状态；未知状态忽略。 */
    fun syncReviewStatus(remoteStatus: String) {
        // Matching ignores case and surrounding spaces; "rejected" maps back to NONE, and unknown
        // values return before any state change or write.
        val status = when (remoteStatus.trim().lowercase()) {
            "reviewing" -> ShopStatus.REVIEWING
            "trial" -> ShopStatus.TRIAL
            "formal" -> ShopStatus.FORMAL
            "rejected" -> ShopStatus.NONE
            else -> return
        }
        // An unchanged status keeps the same state object.
        mutate { if (it.status != status) it.copy(status = status) else it }
    }

    /** 模拟平台审核通过：待审核 → 试运营，并写入演示用可提现金额。 */
    fun approveForDemo() {
        mutate {
            // Only REVIEWING advances; the balance is overwritten with 2860 cents (28.60 yuan),
            // not added to.
            if (it.status == ShopStatus.REVIEWING) it.copy(
                status = ShopStatus.TRIAL, trialStartAt = System.currentTimeMillis(),
                withdrawableCents = 2860 // 演示种子
            ) else it
        }
    }

    /** 模拟试运营转正式。 */
    fun passTrialForDemo() {
        mutate {
            if (it.status == ShopStatus.TRIAL) it.copy(status = ShopStatus.FORMAL, formalAt = System.currentTimeMillis()) else it
        }
    }

    /**
     * 门店手机号登录。返回是否成功；门店已绑定其它手机号时拒绝。
     * 未绑定手机号的门店首次登录时自动绑定并标记已验证。
     */
    fun loginAsSite(phone: String): Boolean {
        val p = phone.trim()
        if (p.isBlank()) return false
        val existing = _state.value.profile.phone
        // A shop already bound to one phone refuses any other; the first login binds the phone and
        // marks it verified without an SMS code.
        if (existing.isNotBlank() && existing != p) return false
        if (existing.isBlank()) {
            mutate { it.copy(profile = it.profile.copy(phone = p, phoneVerified = true)) }
        }
        loggedInPhone = p
        return true
    }

    /** 普通用户入口：清除门店登录态。 */
    fun loginAsUser() { loggedInPhone = null }

    fun currentPhone(): String? = loggedInPhone
    /**
     * Login state is not persisted, so every restart starts logged out.
     */
    private var loggedInPhone: String? = null

    /** 重置状态（再次演示门店流程 / 切回普通用户）。 */
    fun resetForDemo() { _state.value = ShopState(); _applyDraft.value = null; loggedInPhone = null }

    // ---- 本地持久化 ----

    fun attach(context: Context) {
        AppPrefs.init(context)
        // AppPrefs.init must run before shopJson is read; with nothing stored or unparseable JSON,
        // the in-memory state is left untouched.
        AppPrefs.getShopJson()?.let { j ->
            runCatching { _state.value = fromJson(j) }
        }
    }

    /**
     * Every change goes through here so the whole state is written back to AppPrefs after the
     * atomic update; a failed write is swallowed, and memory keeps the new state even though
     * storage lags behind.
     */
    private fun mutate(block: (ShopState) -> ShopState) {
        _state.update(block)
        runCatching { AppPrefs.setShopJson(toJson(_state.value)) }
    }

    private fun toJson(s: ShopState): String {
        val o = JSONObject()
        val printersArr = ArrayList<JSONObject>()
        for (p in s.printers) {
            val pObj = JSONObject()
            pObj.put("id", p.id)
            pObj.put("name", p.name)
            pObj.put("ip", p.ip)
            pObj.put("driver", p.driver)
            pObj.put("transport", p.transport)
            pObj.put("queue", p.queue)
            pObj.put("ippPath", p.ippPath)
            pObj.put("tested", p.tested)
            pObj.put("sharing", p.sharing)
            pObj.put("footerEnabled", p.footerEnabled)
            // Null hours are omitted, and fromJson turns an absent key back into null.
            p.openFrom?.let { pObj.put("openFrom", it) }
            p.openTo?.let { pObj.put("openTo", it) }
            // Prices are stored as one object keyed by PrintCatalog.priceKey.
            pObj.put("prices", JSONObject(p.prices))
            printersArr.add(pObj)
        }
        o.put("printers", JSONArray(printersArr))
        val prof = JSONObject()
        val pr = s.profile
        prof.put("shopName", pr.shopName)
        prof.put("address", pr.address)
        prof.put("ownerName", pr.ownerName)
        prof.put("idNumber", pr.idNumber)
        prof.put("phone", pr.phone)
        prof.put("phoneVerified", pr.phoneVerified)
        pr.latitude?.let { prof.put("latitude", it) }
        pr.longitude?.let { prof.put("longitude", it) }
        pr.avatarUri?.let { prof.put("avatarUri", it) }
        prof.put("alipayAccount", pr.alipayAccount)
        prof.put("alipayName", pr.alipayName)
        o.put("profile", prof)
        o.put("status", s.status.name)
        s.submittedAt?.let { o.put("submittedAt", it) }
        s.trialStartAt?.let { o.put("trialStartAt", it) }
        s.formalAt?.let { o.put("formalAt", it) }
        o.put("feePaidCents", s.feePaidCents)
        o.put("reviewNote", s.reviewNote)
        o.put("withdrawableCents", s.withdrawableCents)
        o.put("withdrawnCents", s.withdrawnCents)
        s.lastWithdrawAt?.let { o.put("lastWithdrawAt", it) }
        o.put("techFeeRate", s.techFeeRate)
        return o.toString()
    }

    /**
     * Missing keys fall back to defaults rather than failing, so older or partial JSON still
     * loads; only malformed JSON or a non-object printer entry throws, and attach then keeps the
     * current state.
     */
    private fun fromJson(raw: String): ShopState {
        val o = JSONObject(raw)
        val printersArr = o.optJSONArray("printers")
        val printers = printersArr?.let {
            (0 until it.length()).map { i ->
                val p = it.getJSONObject(i)
                val pricesObj = p.optJSONObject("prices")
                val prices = pricesObj?.let { po ->
                    po.keys().asSequence().associateWith { k -> po.optDouble(k, 0.0) }
                } ?: emptyMap()
                ShopPrinter(
                    id = p.optString("id"),
                    name = p.optString("name"),
                    ip = p.optString("ip"),
                    prices = prices,
                    tested = p.optBoolean("tested"),
                    sharing = p.optBoolean("sharing"),
                    footerEnabled = p.optBoolean("footerEnabled", true),
                    openFrom = if (p.has("openFrom")) p.optInt("openFrom") else null,
                    openTo = if (p.has("openTo")) p.optInt("openTo") else null,
                    driver = p.optString("driver", "pcl").ifBlank { "pcl" },
                    transport = p.optString("transport", "socket").ifBlank { "socket" },
                    queue = p.optString("queue", "PASSTHRU").ifBlank { "PASSTHRU" },
                    ippPath = p.optString("ippPath", "/ipp/print").ifBlank { "/ipp/print" },
                )
            }
        } ?: emptyList()
        val profObj = o.optJSONObject("profile") ?: JSONObject()
        val prof = ShopProfile(
            shopName = profObj.optString("shopName"),
            address = profObj.optString("address"),
            ownerName = profObj.optString("ownerName"),
            idNumber = profObj.optString("idNumber"),
            phone = profObj.optString("phone"),
            phoneVerified = profObj.optBoolean("phoneVerified"),
            latitude = if (profObj.has("latitude")) profObj.optDouble("latitude") else null,
            longitude = if (profObj.has("longitude")) profObj.optDouble("longitude") else null,
            avatarUri = if (profObj.has("avatarUri")) profObj.optString("avatarUri") else null,
            alipayAccount = profObj.optString("alipayAccount"),
            alipayName = profObj.optString("alipayName"),
        )
        return ShopState(
            printers = printers,
            profile = prof,
            status = runCatching { ShopStatus.valueOf(o.optString("status", "NONE")) }.getOrDefault(ShopStatus.NONE),
            submittedAt = if (o.has("submittedAt")) o.optLong("submittedAt") else null,
            trialStartAt = if (o.has("trialStartAt")) o.optLong("trialStartAt") else null,
            formalAt = if (o.has("formalAt")) o.optLong("formalAt") else null,
            feePaidCents = o.optInt("feePaidCents"),
            reviewNote = o.optString("reviewNote"),
            withdrawableCents = o.optInt("withdrawableCents"),
            withdrawnCents = o.optInt("withdrawnCents"),
            lastWithdrawAt = if (o.has("lastWithdrawAt")) o.optLong("lastWithdrawAt") else null,
            techFeeRate = o.optDouble("techFeeRate", DEFAULT_TECH_FEE_RATE),
        )
    }
}
