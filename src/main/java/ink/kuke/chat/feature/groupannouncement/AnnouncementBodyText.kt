/*
 * Renders the announcement's content as one Text in the plusInk.ink colour, at 16sp with a 26sp
 * line height.
 */
package ink.kuke.chat.feature.groupannouncement

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import ink.kuke.chat.feature.groupplus.PlusInk

// 公告文字正文。
@Composable
internal fun AnnouncementBodyText(current: GroupAnnouncement, plusInk: PlusInk) {
    Text(
        current.content,
        color = plusInk.ink,
        fontSize = 16.sp,
        lineHeight = 26.sp,
    )
}
