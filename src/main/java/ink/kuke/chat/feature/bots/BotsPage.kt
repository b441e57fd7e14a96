package ink.kuke.chat.feature.bots

/**
 * Sealed, so exhaustive when expressions over pages must cover all three cases.
 */
sealed interface BotsPage {
    data object List : BotsPage
    data class Editor(val bot: Bot?) : BotsPage
    data object Docs : BotsPage
}
