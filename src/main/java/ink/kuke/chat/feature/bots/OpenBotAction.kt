/*
 * Click handler that navigates to the route of one bot, using the bot's id.
 */
package ink.kuke.chat.feature.bots

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.BotRoute

/** 打开机器人 */
internal class OpenBotAction(
    private val nav: AppNav,
    private val bot: Bot,
) : () -> Unit {
    override fun invoke() {
        nav.go(BotRoute(bot.id))
    }
}
