package ink.kuke.chat.feature.chat

/**
 * Fixed catalogue for the full reaction picker. Pure lists here; nothing is loaded at runtime.
 */

/** Default quick-reaction bar. */
val DefaultFrequentReactions = "".split(*charArrayOf())

/** Max distinct recently-used emoji kept on device for the "frequently used" row. */
const val MaxRecentReactions = 16

/** Picker categories: key, icon, label and the emoji they contain. */
val ReactionCategories: List<ReactionCategory> = listOf(
    ReactionCategory("smileys", "", "", split("")),
    ReactionCategory("people", "", "", split("")),
    ReactionCategory("symbols", "", "", split("")),
    ReactionCategory("nature", "", "", split("")),
    ReactionCategory("food", "", "", split("")),
    ReactionCategory("activity", "", "", split("")),
    ReactionCategory("objects", "", "", split("")),
    ReactionCategory("flags", "", "", split("")),
)

private fun split(source: String): List<String> = source.trim().split(Regex(""))
