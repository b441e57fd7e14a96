package ink.kuke.chat.feature.jury

import androidx.compose.ui.graphics.Color
import ink.kuke.chat.ui.theme.KcColors
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * My own vote on a case ("my_vote"). Scheme "v1" votes carry the broken standard, a potency and a
 * self-picked level; older votes carry the picked outcome with its category and level. Every field
 * has a default, so a payload missing any key still decodes.
 */
@Serializable
data class MyVote(
    val vote: String = "",
    val alias: String? = null,
    @SerialName("voted_at") val votedAt: String? = null,
    val category: String? = null,
    val note: String? = null,
    /** Whether the vote matched the verdict; null until there is one. */
    val agreed: Boolean? = null,
    val points: Int = 0,
    val scheme: String? = null,
    val standard: String? = null,
    val potency: String? = null,
    @SerialName("self_pick") val selfPick: Int? = null,
    val picked: String? = null,
    val level: Int? = null,
    val inaccurate: String? = null,
    @SerialName("cross_ref") val crossRef: String? = null,
    @SerialName("alt_level") val altLevel: String? = null,
    val basis: String? = null,
)

internal fun schemeOf(m: MyVote): String? = m.scheme

/** The vote's label; an empty vote reads "—". */
internal fun voteText(m: MyVote): String = if (m.vote.isBlank()) "—" else voteLabel(m.vote)

internal fun voteColor(m: MyVote, colors: KcColors): Color = if (m.vote.isBlank()) colors.muted else VoteColors.of(m.vote)

/** Votes outside the violation levels (clean, abstain, recuse…) have no level of their own. */
internal fun isOutsideVote(m: MyVote): Boolean = m.vote !in setOf("l1", "l2", "l3")

internal fun potencyLabel(potency: String): String = when (potency) {
    "low" -> "轻"
    "medium" -> "中"
    "high" -> "重"
    else -> potency
}
