/*
 * Renders the body of an appeal review card in Compose. Content picks one of three branches. When
 * hasCase is true, it shows the anonymity note and hands the review's kind, messages and post,
 * plus the config's contextNear rule, to CaseEvidence. Otherwise, if the review carries content,
 * it shows that single penalised item in a danger-tinted box with a machine-penalty note. Failing
 * both, it shows a plain empty message. AnonNote takes no parameters and reads colors and type
 * from KcTheme itself.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import ink.kuke.chat.ui.theme.KcType

// 上诉评审卡的正文：有案件时展示案件证据，否则展示被处罚的那一条内容
internal class AppealReviewBodyContent(
    private val hasCase: Boolean,
    private val review: AppealReview,
    private val ctx: JuryCtx,
    private val colors: KcColors,
    private val type: KcType,
) {
    @Composable
    fun Content() {
        // hasCase wins even when review.content is set; content is only looked at when there is no
        // case.
        if (hasCase) {
            AnonNote()
            CaseEvidence(review.kind, review.messages, review.post, ctx.config.rules.contextNear)
        } else if (review.content != null) {
            val c = review.content
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.danger.copy(alpha = 0.06f))
                    .border(1.5.dp, colors.danger.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("被处罚的那一条", color = colors.danger, style = type.caption, fontWeight = FontWeight.W600)
                // Both the text and its color test c.text, so a null text shows the placeholder in
                // the subtle color instead of the body color.
                Text(c.text ?: "没有文字", color = if (c.text != null) colors.text else colors.subtle, style = type.body)
                // Images are only counted here, never drawn; with zero images this line is left
                // out entirely.
                if (c.imageCount > 0) Text("原文带 ${c.imageCount} 张图片，这里不展示。", color = colors.muted, style = type.caption)
            }
            Text(
                "这是机器自动给出的处罚，没有经过委员评审，所以只有这一条内容，没有上下文。",
                color = colors.subtle, style = type.caption,
            )
        } else {
            // Reached only when there is no case and review.content is null.
            Text("没有可以展示的内容", color = colors.subtle, style = type.secondary)
        }
    }
}

/** The note over anonymised evidence: speakers go by aliases; judge the content alone. */
@Composable
internal fun AnonNote() {
    // Reads the theme directly, unlike the class above, which gets colors and type from its
    // caller.
    val colors = KcTheme.colors
    Text(
        "案件里的发言人都用代称，看不到是谁、也看不到是哪个群。请只根据内容本身判断。",
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.panelMuted).padding(10.dp),
        color = colors.muted,
        style = KcTheme.type.caption,
    )
}
