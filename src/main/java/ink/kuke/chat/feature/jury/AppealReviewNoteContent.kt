/*
 * Shows one fixed line on an appeal review card explaining a machine-issued penalty, styled with
 * the caller-supplied type and colors.
 */
package ink.kuke.chat.feature.jury

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

// 上诉评审卡上对机器处罚的说明
internal class AppealReviewNoteContent(private val type: KcType, private val colors: KcColors) {
    @Composable
    fun Content() {
        Text(
            "这条处罚是机器审核直接给出的，没有票数分布，也没有观点。你们是第一批看它的人。",
            color = colors.muted, style = type.secondary,
        )
    }
}
