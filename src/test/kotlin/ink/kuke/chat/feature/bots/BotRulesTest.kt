/*
 * Checks the bot text helpers: the command-list parser and the count and rating formatters.
 */
package ink.kuke.chat.feature.bots

import org.junit.Assert.assertEquals
import org.junit.Test

class BotRulesTest {
    @Test
    fun commandLinesGiveTheirParametersAndDescriptions() {
        // Text before the first command is dropped. An indented line joins the previous command's
        // description. <action:create or join> keeps only <action>. A malformed bracket stops the
        // parameters and stays in the description.
        val parsed = parseBotCommands(
            """
            intro text before any command
            /team <action:create or join> [name] 创建 / 加入队伍
              more about teams
            /bad <x] 写错的括号
            /help
            """.trimIndent(),
        )
        assertEquals(
            listOf(
                BotCommandLine("/team", listOf("<action>", "[name]"), "创建 / 加入队伍 more about teams"),
                BotCommandLine("/bad", emptyList(), "<x] 写错的括号"),
                BotCommandLine("/help", emptyList(), ""),
            ),
            parsed,
        )
    }

    @Test
    fun countsAndRatingsAreShortened() {
        // 999 stays as is, 1234 gets a comma, 12345 becomes 1.2万 and 123456 becomes 12万; a whole
        // rating drops its .0.
        assertEquals(listOf("999", "1,234", "1.2万", "12万"), listOf(999, 1234, 12345, 123456).map(::countText))
        assertEquals(listOf("4", "4.5"), listOf(4.0, 4.5).map(::ratingText))
    }
}
