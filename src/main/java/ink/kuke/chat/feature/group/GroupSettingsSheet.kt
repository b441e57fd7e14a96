/*
 * Shows three message-setting rows in a sheet; tapping one submits it and closes the sheet. The
 * public entry holds a nullable Sub state that starts at MessageSetting. A row tap sets that state
 * to null, and the LaunchedEffect keyed on it then calls close.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.feature.chat.SheetRow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
private fun ColumnScope.GroupSettingsSheet(
    model: GroupModel,
    detail: GroupDetail?,
    sub: MutableState<Sub?>,
    context: Context,
) {
    listOf("notify" to "接收并提醒", "silent" to "接收不提醒", "ignore" to "屏蔽消息").forEach { (value, label) ->
        SheetRow(label, {
            sub.value = null
            // do_not_disturb is false only for notify, and true for both silent and ignore; each
            // string the mySettings callback returns is passed to say.
            model.mySettings(buildJsonObject { put("message_setting", value); put("do_not_disturb", value != "notify") }) { say(context, it) }
        }, checked = detail?.messageSetting == value)
    }
    Box(Modifier.height(8.dp))
}

/** 「消息设置」弹层的内容：选中一项就提交并关闭。 */
@Composable
internal fun ColumnScope.MessageSettingSheet(model: GroupModel, context: Context, detail: GroupDetail?, close: () -> Unit) {
    val sub = remember { mutableStateOf<Sub?>(Sub.MessageSetting) }
    // This also runs on first composition, but sub starts non-null, so close fires only after a
    // row sets it to null.
    LaunchedEffect(sub.value) { if (sub.value == null) close() }
    GroupSettingsSheet(model, detail, sub, context)
}
