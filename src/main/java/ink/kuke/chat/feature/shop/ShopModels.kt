/*
 * Maps shop items to an ItemAction and formats coin, duration and expiry text.
 */
package ink.kuke.chat.feature.shop

import ink.kuke.chat.core.ui.parseInstant

fun ShopItem.action(): ItemAction {
    // Ownership is checked first, so an owned item never reports Delisted or Buy.
    if (owned || kind == "owned" || kind == "renew") {
        return if (equipped) ItemAction.Equipped else ItemAction.Owned
    }
    if (delisted) return ItemAction.Delisted
    if (kind == "level") return ItemAction.Claim
    // Any kind other than buy or level becomes LevelLocked when an unlock level exists.
    if (kind != "buy") return if (unlockLevel != null) ItemAction.LevelLocked else ItemAction.NotForSale
    return ItemAction.Buy
}

fun ShopItem.canRenew(): Boolean = kind == "renew" && !delisted && durationDaysOrNull != null

// —— formatting helpers ——

fun formatCoins(value: Double): String = String.format("%,d", Math.round(value))

fun durationLabel(days: Int?): String? = if (days != null && days > 0) "$days 天" else null

/** 到期文案及是否临近到期（三天内）；无法解析时返回 null。 */
fun expiryLabel(expiresAt: String?, now: Long): Pair<String, Boolean>? {
    val exp = parseInstant(expiresAt)?.toEpochMilli() ?: return null
    // With one minute of slack, an expiry within 60 s of now already counts as expired.
    if (exp <= now + 60_000) return "已到期" to true
    val remaining = exp - (now + 60_000)
    // Days round up: 36 hours remaining is 1.5, so 2, giving "还剩 2 天" flagged as near.
    val days = kotlin.math.ceil(remaining.toDouble() / 86_400_000).toInt()
    return if (remaining <= 86_400_000) "今天到期" to (days <= 3) else "还剩 $days 天" to (days <= 3)
}
