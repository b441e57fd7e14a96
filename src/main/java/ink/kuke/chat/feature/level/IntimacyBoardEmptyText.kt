/*
 * Renders one centered, muted message as a lazy list item for the empty board. The scope argument
 * is unused. Text style and color come from the injected theme objects.
 */
package ink.kuke.chat.feature.level

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** Empty-state item of the intimacy board. */
internal class IntimacyBoardEmptyText(
    private val type: KcType,
    private val colors: KcColors,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Full width plus center alignment keeps the message horizontally centered. The 64 dp top
        // padding moves it down from the top of the list.
        Text(
            "还没有好友，加几个好友再来看看",
            color = colors.muted,
            style = type.secondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 64.dp),
        )
    }
}
