/*
 * Builds the presence settings row, showing the current status label and only raising a flag for
 * the parent to act on.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ink.kuke.chat.feature.space.presenceLabel
import ink.kuke.chat.ui.icons.KcIcons

/**
 * 「在线状态」功能入口行。
 *
 * 点击把 `showPresence.value` 置为 true，交由父页展示状态选择。
 */
@Composable
internal fun ColumnScope.PresenceRowContent(
    profile: MyProfile,
    showPresence: MutableState<Boolean>,
) {
    // The value text is derived from both presenceStatus and presenceText via presenceLabel.
    SettingsRow(
        title = "在线状态",
        icon = KcIcons.circleDot,
        value = presenceLabel(profile.presenceStatus, profile.presenceText),
        subtitle = "别人在聊天列表和资料卡上看到的状态，修改后立即生效",
        onClick = { showPresence.value = true },
    )
}
