/*
 * Immutable gift settings snapshot: the gifts offered, their limits, and today's send count.
 */
package ink.kuke.chat.feature.gifts

data class GiftCatalog(
    val enabled: Boolean,
    val charmLabel: String,
    val gifts: List<GiftRef>,
    val limits: GiftLimits,
    val sentToday: Int,
)
