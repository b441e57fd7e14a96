package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.tasks.DialogCard
import ink.kuke.chat.feature.tasks.PrimaryButton
import ink.kuke.chat.feature.tasks.SoftButton
import ink.kuke.chat.feature.tasks.Tag
import ink.kuke.chat.ui.theme.KcTheme

// Draws one opinion in a jury case:
// its author line, tags, vote, body, like and reply actions, and the delete dialog.
@Composable
private fun OpinionRow(
    opinion: Opinion,
    onReply: (Opinion) -> Unit,
    onLike: (Opinion) -> Unit,
    onDelete: (Opinion) -> Unit,
    onReport: (Opinion) -> Unit,
) {
    val c = KcTheme.colors
    val t = KcTheme.type
    var confirmDelete by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.panel).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(opinion.alias + if (opinion.mine) "（我）" else "", style = t.secondary, color = c.text, fontWeight = FontWeight.W600)
            if (opinion.tier != null) Tag(tierLabel(opinion.tier), c.muted)
            if (opinion.vote != null) Tag(voteLabel(opinion.vote, true), VoteColors.of(opinion.vote))
            if (opinion.isNote) Tag("投票备注", c.subtle)
        }
        // Deleted and hidden opinions show only a placeholder and no like, reply, delete or report
        // actions. Every other state, including null, shows the full row.
        when (opinion.state) {
            "deleted" -> Text("这条观点已删除", style = t.secondary, color = c.subtle)
            "hidden" -> Text("这条观点被多位委员举报后折叠，等待管理员处理", style = t.secondary, color = c.subtle)
            else -> {
                opinion.replyToAlias?.let { Text("回复 $it", style = t.caption, color = c.accent) }
                // Null content is shown as an empty line rather than hidden.
                Text(opinion.content.orEmpty(), style = t.body, color = c.text)
                Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(
                        if (opinion.liked) "已赞 ${opinion.likeCount}" else "赞 ${opinion.likeCount}",
                        style = t.caption,
                        color = if (opinion.liked) c.accent else c.muted,
                        modifier = Modifier.clickable(enabled = !opinion.mine) { onLike(opinion) },
                    )
                    Text("回复", style = t.caption, color = c.muted, modifier = Modifier.clickable { onReply(opinion) })
                    // An opinion shows either delete or report, never both: delete for the user's
                    // own, report for anyone else's.
                    if (opinion.mine) {
                        Text("删除", style = t.caption, color = c.danger, modifier = Modifier.clickable { confirmDelete = true })
                    } else {
                        Text("举报", style = t.caption, color = c.muted, modifier = Modifier.clickable { onReport(opinion) })
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the Column. Its flag is kept with remember, not
    // rememberSaveable, so an open dialog is lost when the activity is recreated.
    if (confirmDelete) {
        DialogCard(title = "删除这条观点", onDismiss = { confirmDelete = false }) {
            Text("删除后别人就看不到了。", style = t.secondary, color = c.muted)
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SoftButton("取消", { confirmDelete = false }, Modifier.weight(1f))
                // The dialog is closed before onDelete runs, so it does not stay open if this row
                // is still shown after the callback.
                PrimaryButton("删除", { confirmDelete = false; onDelete(opinion) }, Modifier.weight(1f), color = c.danger)
            }
        }
    }
}
