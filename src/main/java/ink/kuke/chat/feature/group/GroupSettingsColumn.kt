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
            GroupRow(KcIcons.profile, "我的本群昵称", detail.myNickname.ifBlank { "未设置" }, onClick = { state.value = Sub.EditNickname })
            GroupRow(KcIcons.edit, "群聊备注", detail.myRemark.ifBlank { "未设置" }, onClick = { state.value = Sub.EditRemark })
            // Only the changed key is sent, so the other personal settings stay out of the request
            // body.
            SwitchRow(KcIcons.pin, "设为置顶", detail.pinned) { on -> mySettings(model, buildJsonObject { put("pinned", on) }, PinnedSettingCallback(context)) }
            SwitchRow(KcIcons.bellOff, "消息免打扰", detail.doNotDisturb) { on ->
                mySettings(model, buildJsonObject {
                    put("do_not_disturb", on)
                    // Toggling do-not-disturb also rewrites message_setting so the row below
                    // matches the switch; this switch never sets "ignore".
                    put("message_setting", if (on) "silent" else "notify")
                }, DoNotDisturbCallback(context))
            }
            // Any other value, including blank or unknown ones, is shown as receive and notify.
            GroupRow(KcIcons.bell, "消息设置", when (detail.messageSetting) {
                "silent" -> "接收不提醒"; "ignore" -> "屏蔽消息"; else -> "接收并提醒"
            }, onClick = { state.value = Sub.MessageSetting })
        }
    }
}
