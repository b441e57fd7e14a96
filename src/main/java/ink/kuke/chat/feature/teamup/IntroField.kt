/*
 * Binds a text box to the shared intro state, truncating every edit to its first 2000 characters
 * before storing it, so longer pastes are cut.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class IntroField(private val intro: MutableState<String>) {
    @Composable
    operator fun invoke() {
        val introValue = intro.value
        TextBox(
            introValue,
            { intro.value = it.take(2000) },
            "介绍你的经验、风格、可投入时间和期待的合作方式。支持 ## 标题、- 列表、**加粗** 等 Markdown。",
            140,
        )
    }
}
