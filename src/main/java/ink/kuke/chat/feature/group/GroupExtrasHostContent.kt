/*
 * Lets a host edit the group's game creation ID. On save the text is normalized and checked, then
 * stored in extras.gameDraft and the sheet closes. The game setting is resubmitted only when game
 * mode is already enabled and the ID actually changed.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ink.kuke.chat.ui.components.KcButton
import ink.kuke.chat.feature.chat.KcTextField
import ink.kuke.chat.feature.chat.toast
import ink.kuke.chat.ui.theme.KcTheme

@Composable
internal fun ColumnScope.GroupExtrasHostContent(
    context: Context,
    extras: GroupExtras,
    close: () -> Unit,
    textState: MutableState<String>,
) {
    var gameOid by textState
    KcTextField(gameOid, { gameOid = it.take(200) }, "粘贴作品链接或 24 位作品 ID")
    Text("没开启游戏模式时只保存在本地，打开开关时一起提交。", style = KcTheme.type.caption, color = KcTheme.colors.muted)
    KcButton("保存", {
        val next = normalizeCreationOid(gameOid)
        // An empty result is accepted, so clearing the field is allowed. Any non-empty value must
        // match CreationOidPattern; otherwise a toast is shown and the sheet stays open.
        if (next.isNotEmpty() && next.matches(CreationOidPattern).not()) {
            toast(context, "作品 ID 应为 24 位十六进制，可直接粘贴作品链接")
            return@KcButton
        }
        extras.gameDraft = next
        close()
        if (extras.game?.enabled == true && next != extras.game?.creationOid) extras.saveGame(true, next)
    }, Modifier.fillMaxWidth())
}
