/*
 * Builds two settings cards for the group info screen from one GroupDetail snapshot. Row clicks
 * set the shared Sub state, or the extras sheet for category, and leave the editing to whatever
 * reads those states. Switches send their change at once through GroupModel: the personal ones via
 * mySettings with a GroupInfoSayCallback, and the level titles one via a patch on /settings that
 * reports through say.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import ink.kuke.chat.ui.icons.KcIcons
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Personal settings card of the group info screen. */
internal class GroupSettingsColumn(
    private val detail: GroupDetail,
    private val model: GroupModel,
    private val context: Context,
    private val state: MutableState<Sub>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A blank nickname shows the not-set placeholder instead of an empty value.
            GroupRow(KcIcons.profile, "我的本群昵称", detail.myNickname.ifBlank { "未设置" }, onClick = { state.value = Sub.EditNickname })
            GroupRow(KcIcons.edit, "群聊备注", detail.myRemark.ifBlank { "未设置" }, onClick = { state.value = Sub.EditRemark })
            // Only the pinned key is sent, so other personal settings stay out of the request.
            SwitchRow(KcIcons.pin, "设为置顶", detail.pinned) { on -> model.mySettings(buildJsonObject { put("pinned", on) }, GroupInfoSayCallback(context)) }
            // Turning do-not-disturb on also sends message_setting silent, and turning it off
            // sends notify, so an earlier ignore choice is replaced either way.
            SwitchRow(KcIcons.bellOff, "消息免打扰", detail.doNotDisturb) { on ->
                model.mySettings(buildJsonObject {
                    put("do_not_disturb", on)
                    put("message_setting", if (on) "silent" else "notify")
                }, GroupInfoSayCallback(context))
            }
            // Here silent reads as receive without alert and ignore as block messages; any other
            // value, including an unknown one, reads as receive and alert.
            GroupRow(KcIcons.bell, "消息设置", when (detail.messageSetting) {
                "silent" -> "接收不提醒"; "ignore" -> "屏蔽消息"; else -> "接收并提醒"
            }, onClick = { state.value = Sub.MessageSetting })
        }
    }
}

/** Settings list as one column: name, description, category, join requests
 *  and the level titles switch, which patches /settings. */
class GroupProfileSettingsColumn(
    private val detail: GroupDetail,
    private val model: GroupModel,
    private val extras: GroupExtras,
    private val sub: MutableState<Sub>,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            GroupRow(KcIcons.edit, "群名称", detail.title) { sub.value = Sub.EditName }
            GroupRow(KcIcons.info, "群简介", detail.description.ifBlank { "未设置" }) { sub.value = Sub.EditDescription }
            // A null or blank category both show not set, and the click opens the category sheet
            // through extras rather than Sub.
            GroupRow(KcIcons.layoutGrid, "群分类", detail.category?.takeIf { it.isNotBlank() } ?: "未设置") { extras.sheet = GroupExtra.Category }
            // A positive count shows the number pending and sets small; zero or less shows none.
            GroupRow(KcIcons.userPlus, "入群申请",
                if (detail.pendingRequests > 0) "${detail.pendingRequests} 条待处理" else "无",
                small = detail.pendingRequests > 0,
            ) { sub.value = Sub.JoinRequests }

            // Each level title pair becomes LV plus its first value, a plus sign and its second,
            // joined by dots, so pairs (1, a) and (5, b) give LV1+a · LV5+b; an empty list gives
            // no sub line.
            SwitchRow(
                icon = KcIcons.award,
                label = "显示等级头衔",
                value = detail.levelTitlesEnabled,
                sub = detail.levelTitles.takeIf { it.isNotEmpty() }
                    ?.joinToString(" · ") { "LV${it.first}+${it.second}" },
            ) { enabled ->
                model.patch("/settings", buildJsonObject { put("level_titles_enabled", enabled) }) { say(context, it) }
            }
        }
    }
}
