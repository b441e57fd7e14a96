/*
 * Builds the join-method section of the group settings card from the current GroupDetail. It shows
 * a wrapping row of join-mode chips, then either the join question or an auto-approve switch,
 * chosen by detail.joinMode. Edits leave by two routes: setting sub opens a sub-page, and the
 * switch sends model.patch to /settings. GroupInfoSayCallback toasts any non-null reply message
 * from that patch.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.chat.KcSwitch
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 加群方式卡片内容：方式选择，以及"问题"方式下的问题文本或自动审批开关。
 *
 * [detail] = 当前群设置。
 */
@Composable
internal fun ColumnScope.GroupJoinSettings(
    colors: KcColors,
    detail: GroupDetail,
    context: Context,
    model: GroupModel,
    sub: MutableState<Sub>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // —— 加群方式：标签，后跟可点选的各个方式。——
        // FlowRow 排布，放不下时换行。
        Text("加群方式", color = colors.text, style = KcTheme.type.rowTitle)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Content() runs with a JoinModeChips built from the same detail, model, sub and
            // context as its receiver, so the chips it emits are laid out by this FlowRow.
            with(JoinModeChips(detail, model, sub, context)) { Content() }
        }

        // Only the exact value "question" shows the question line; any other mode, including an
        // empty or unknown one, shows the auto-approve switch instead.
        if (detail.joinMode == "question") {
            // 点击打开编辑问题的子页面。
            Text("问题：${detail.joinQuestion.ifBlank { "未设置" }}",
                modifier = Modifier.clickable { sub.value = Sub.EditJoinQuestion },
                color = colors.accent, style = KcTheme.type.secondary)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the label the leftover width, so the switch sits at the row's
                // end.
                Text("加群自动审批", color = colors.text, style = KcTheme.type.secondary,
                    modifier = Modifier.weight(1f))
                // 切换后调 model.patch("/settings",{"auto_approve":…})。
                KcSwitch(detail.autoApprove,
                    { model.patch("/settings", buildJsonObject { put("auto_approve", it) }, GroupInfoSayCallback(context)) })
            }
        }
    }

}
