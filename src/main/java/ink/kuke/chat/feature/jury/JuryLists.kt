package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcTheme
import kotlin.collections.mapOf

// Why a case's content is not shown: reason key to (title, explanation).
private val HiddenReasons = mapOf(
    "group_message" to ("群聊消息不公示内容" to "群聊里的话是说给群成员听的。为了保护群聊隐私，这类案件只公示举报理由、结论、等级、票数和用时，不展示消息原文。"),
    "clean" to ("认定不违规，不公示内容" to "委员认定这条内容没有违规。把原文挂出来等于公开「此人被举报过」，所以这里只公示结论和票数。"),
    "sensitive" to ("涉及隐私，不公示内容" to "这类案件的内容本身可能包含他人的个人信息，公示会造成二次伤害。"),
    "overturned" to ("结论已被改判，内容已撤下" to "这个案件定案后经申诉或复核被改判，原先公示的内容已撤下。"),
)

/**
 * Draws one chip per (key, label) pair. Tapping a chip passes its key to onSelect, even when that
 * chip is already active.
 */
@Composable
fun FilterChips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    val colors = KcTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is active when its key equals selected. Repeated keys light up together, and a
        // selected value that matches no key leaves every chip inactive.
        options.forEach { (key, label) ->
            val active = key == selected
            // Clip comes before background and clickable so the fill and the press ripple follow
            // the 16dp corners. Padding comes last, so the padded area is part of the touch
            // target.
            Box(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (active) colors.accentSoft else colors.panelMuted)
                    .clickable { onSelect(key) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                androidx.compose.material3.Text(
                    label,
                    color = if (active) colors.accent else colors.muted,
                    style = KcTheme.type.secondary,
                    fontWeight = if (active) FontWeight.W600 else FontWeight.W400,
                )
            }
        }
    }
}
