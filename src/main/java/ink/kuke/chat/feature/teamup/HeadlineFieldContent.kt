/*
 * Renders the headline input as a TextBox whose value comes from the shared headline state, and
 * writes each edit straight back into it.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class HeadlineFieldContent(
    private val headline: MutableState<String>
) {
    @Composable
    fun Content() {
        val headlineValue = headline.value
        // Pasting 130 characters stores only the first 120, and the box then shows the shortened
        // value.
        TextBox(
            value = headlineValue,
            // Headline is capped at 120 characters.
            onChange = { headline.value = it.take(120) },
            placeholder = "例如：寻找擅长像素美术的搭档，一起做 Roguelike",
            minHeight = 44
        )
    }
}
