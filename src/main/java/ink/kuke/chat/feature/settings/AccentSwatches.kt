/*
 * Draws a row of tappable accent circles, one per ProfileAccents hex plus a trailing custom
 * circle, reading and writing the three MutableState holders owned by the parent. Each
 * recomposition re-derives the checkmarks from draft.accent, so this code changes state only
 * through its click handlers. Colors come from android.graphics.Color.parseColor, which throws
 * IllegalArgumentException for a string it cannot parse.
 */
package ink.kuke.chat.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors

/**
 * 预设颜色 + 「自定义」调色盘圆点所在的流式容器行。
 *
 * 每个预设色圆点点击即把 draft.accent 改为该色、同步 accentInput 文本、关闭自定义调色盘；
 * 最后一个圆点（自定义）点击切换 customAccent 开关。当前 draft.accent 等于某预设（忽略大小写）
 * 时该圆点显示 ✓。
 *
 * State 由父 `ProfileForm` 持有（draft / accentInput / customAccent）— 本组件只读 + 写回。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AccentSwatches(
    colors: KcColors,
    draft: MutableState<ProfileDraft>,
    accentInput: MutableState<String>,
    customAccent: MutableState<Boolean>,
) {
    // Circles appear in ProfileAccents order, so reordering that list reorders the swatches.
    ProfileAccents.forEach { hex ->
        val color = Color(android.graphics.Color.parseColor(hex))
        // The comparison ignores case, so a draft accent typed in lowercase still marks its
        // uppercase preset as active.
        val active = draft.value.accent.equals(hex, ignoreCase = true)
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(color)
                .clickable {
                    // copy keeps every other draft field and replaces only accent.
                    draft.value = draft.value.copy(accent = hex)
                    // Mirrors the pick into the hex text field so it does not keep showing a stale
                    // custom value.
                    accentInput.value = hex
                    // Choosing a preset collapses the custom palette.
                    customAccent.value = false
                },
            contentAlignment = Alignment.Center,
        ) {
            if (active) KcIcon(KcIcons.check, Color.White, size = 18.dp)
        }
    }
    // 最后一个圆点：当前若不是预设色（自定义 hex），它就是当前色，显示 ✓；
    // 点它切换取色板的展开状态。
    val currentIsPreset = ProfileAccents.any { it.equals(draft.value.accent, ignoreCase = true) }
    // When draft.accent is not a preset, this circle paints that value, so it must parse as a
    // color here.
    Box(
        Modifier.size(32.dp).clip(CircleShape)
            .background(
                if (currentIsPreset) colors.panelMuted
                else Color(android.graphics.Color.parseColor(draft.value.accent))
            )
            .clickable { customAccent.value = !customAccent.value },
        contentAlignment = Alignment.Center,
    ) {
        if (currentIsPreset) {
            KcIcon(KcIcons.palette, colors.muted, size = 16.dp)
        } else {
            KcIcon(KcIcons.check, Color.White, size = 18.dp)
        }
    }
}
