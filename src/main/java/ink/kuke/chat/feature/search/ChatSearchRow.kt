package ink.kuke.chat.feature.search

/**
 * Sealed, so a when over ChatSearchRow is exhaustive with just Header and Hit.
 */
sealed interface ChatSearchRow {
    data class Header(val label: String) : ChatSearchRow
    data class Hit(val hit: SearchHit) : ChatSearchRow
}
