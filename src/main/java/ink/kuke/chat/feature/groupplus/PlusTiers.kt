package ink.kuke.chat.feature.groupplus

import ink.kuke.chat.core.model.Conversation
import ink.kuke.chat.core.ui.parseInstant
import java.time.Instant
import java.time.ZoneOffset

/**
 * Plus 档位的纯工具函数。
 *
 * 档位的显示名 / rank 用同一份映射，rank 即 [order] 中的位置。
 * 到期判定：永久 = 显式 forever，或到期年份在 [PERMANENT_YEAR] 年及以上（用 expires_at 推导）；
 * [effective] 算出实际生效档位（过期按 free）。
 */
object PlusTiers {
    private const val PERMANENT_YEAR = 2999

    val order = listOf("free", "pro", "pro_plus", "max")

    /**
     * An unknown key gives indexOf -1, which is clamped to 0, so it ranks the same as free.
     */
    fun rank(key: String?): Int = order.indexOf(key ?: "free").coerceAtLeast(0)

    fun label(key: String?): String = when (key) {
        "pro" -> "Pro"
        "pro_plus" -> "Pro+"
        "max" -> "MAX"
        else -> "免费"
    }

    /** 视为永久：显式 forever，或到期年份在 [PERMANENT_YEAR] 年及以上。 */
    fun isPermanent(tier: String?, expiresAt: String?, forever: Boolean = false): Boolean {
        // A free or blank tier is never permanent, even when forever is true.
        if (tier.isNullOrBlank() || tier == "free") return false
        if (forever) return true
        // The year is taken in UTC, so 2999-01-01T00:00Z counts as permanent in any local zone.
        return parseInstant(expiresAt)?.atZone(ZoneOffset.UTC)?.let { it.year >= PERMANENT_YEAR } ?: false
    }

    /** 实际生效档位：tier 为空 / expires_at 已过 / 免费 → free，否则保留。 */
    fun effective(tier: String?, expiresAt: String?, now: Instant = Instant.now()): String {
        if (tier.isNullOrBlank() || tier == "free") return "free"
        val exp = parseInstant(expiresAt) ?: return tier // 无到期时间 → 保留
        // An expiry exactly equal to now already counts as expired, because isAfter is strict.
        return if (exp.isAfter(now)) tier else "free"
    }
}

/** 会话实际生效的 Plus 档位（过期按 free）。 */
val Conversation.effectivePlusTier: String get() = PlusTiers.effective(plusTier, plusExpiresAt)
