package ink.kuke.chat.feature.bots

/**
 * 机器人页内的子页面：列表、编辑、开发文档。
 * Sealed, so exhaustive when expressions over pages must cover all three cases.
 */
sealed interface BotsPage {
    data object List : BotsPage
    /**
     * bot == null means create a new bot, and a non-null bot means edit that one.
     */
    data class Editor(val bot: Bot?) : BotsPage
    data object Docs : BotsPage
}
