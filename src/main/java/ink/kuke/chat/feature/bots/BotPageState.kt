/*
 * Three view states of the bot page: dashboard, edit and detail.
 */
package ink.kuke.chat.feature.bots

/** 本页的视图状态。 */
internal sealed interface BotPageState {
    data object Dashboard : BotPageState
    data object Edit : BotPageState
    data object Detail : BotPageState
}
