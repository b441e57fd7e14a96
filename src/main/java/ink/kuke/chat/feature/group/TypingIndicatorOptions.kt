/*
 * Draws one chip per typing indicator choice and marks the chip whose value equals
 * detail.typingIndicator as selected. Clicking a chip sends a settings patch through the model,
 * with a TypingIndicatorSayB callback built from the same context.
 */
package ink.kuke.chat.feature.group

import android.content.Context

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ink.kuke.chat.feature.chat.Chip

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private class TypingIndicatorOptions(
    private val detail: GroupDetail,
    private val model: GroupModel,
    private val context: Context,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Each pair is the stored setting value followed by its chip label.
        listOf("auto" to "自动（200 人以下显示）", "on" to "开启", "off" to "关闭").forEach { (v, l) ->
            // Only sends a settings patch when the selected option differs from the current one
            Chip(l, detail.typingIndicator == v, remember(detail, v, model, context) { {
                if (detail.typingIndicator != v) model.patch("/settings", buildJsonObject { put("typing_indicator", v) }, TypingIndicatorSayB(context))
            } })
        }
    }
}
