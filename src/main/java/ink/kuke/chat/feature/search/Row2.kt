package ink.kuke.chat.feature.search

/**
 * Sealed, so a when over Row2 is exhaustive with just Header and Hit.
 */
sealed interface Row2 {
    data class Header(val label: String) : Row2
    data class Hit(val hit: SearchHit) : Row2
}
