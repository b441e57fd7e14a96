/*
 * Renders the contacts list's empty state as one centered column: a muted message, plus a button
 * to go find people. The keyword alone chooses the case: an empty keyword means there are no
 * friends, so the no-friends text and the add-friend button appear, while any other keyword means
 * a search found nothing, so only the no-match text shows.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.shell.AddFriendRoute
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/** 好友列表为空或无匹配结果。*/
internal class EmptyResultItem(
    private val keyword: String,
    private val type: KcType,
    private val colors: KcColors,
    private val nav: AppNav,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 56.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (keyword.isEmpty()) "还没有好友" else "没有匹配的好友",
                color = colors.muted,
                style = type.secondary,
            )
            // The check is isEmpty with no trimming, so a keyword of only spaces counts as a
            // search and shows the no-match text with no button.
            if (keyword.isEmpty()) {
                Spacer(modifier = Modifier.height(12.dp))
                SmallButton(label = "去找人", primary = true, onClick = { nav.go(AddFriendRoute) })
            }
        }
    }
}
