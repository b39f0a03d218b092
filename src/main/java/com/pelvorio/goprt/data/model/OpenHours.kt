package com.pelvorio.goprt.data.model

/**
 * Minutes run from midnight, so 1330 becomes "22:10".
 */
fun minuteText(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)

/**
 * Range 0..1439, taken in the device's default time zone.
 */
fun currentMinuteOfDay(): Int {
    val now = java.util.Calendar.getInstance()
    return now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)
}

/**
 * 营业时间文案。from 或 to 为 null 表示**全天接单**（不设时段）。
 * 跨午夜时段渲染成"22:00–次日 08:00"。
 */
fun openHoursText(from: Int?, to: Int?): String = when {
    from == null || to == null -> "全天接单"
    from > to -> "${minuteText(from)}–次日 ${minuteText(to)}"
    else -> "${minuteText(from)}–${minuteText(to)}"
}

/**
 * 某个分钟点（默认此刻）是否在营业时段内。from 或 to 为 null = 全天营业（永远 true）。
 *   跨午夜（from > to）：now >= from 或 now < to 都算营业。
 *   区间内：from <= now < to。
 * 边界取**左闭右开**。
 */
fun isOpenAt(from: Int?, to: Int?, now: Int = currentMinuteOfDay()): Boolean = when {
    from == null || to == null -> true
    // When from equals to, the range is empty, so this is always false. For 22:00–08:00, 23:00 is
    // open and 08:00 is closed.
    from <= to -> now in from until to
    else -> now >= from || now < to
}
