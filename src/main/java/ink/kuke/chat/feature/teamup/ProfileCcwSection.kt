/*
 * Renders a card for the author's bound CCW account, made of a title line, an optional bio, a
 * wrapping row of tags and a tappable link. The link opens the account page through the
 * composition's URI handler, which is read once at the top of the function.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

@Composable
internal fun ProfileCcwSection(author: TeamupAuthor, type: KcType, colors: KcColors) {
    val handler = LocalUriHandler.current
    SectionCard("CCW 已绑定", Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth()) {
        // The student id is used when the name is null, and an empty string is used when both are
        // null.
        Text(author.ccwName ?: author.ccwStudentOid.orEmpty(), color = colors.text, style = type.rowTitle)
        // A null or blank bio adds no row, and a long bio is cut to two lines with an ellipsis.
        author.ccwBio?.takeIf { it.isNotBlank() }
            ?.let {
                Text(
                    it,
                    color = colors.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = type.caption,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.padding(top = 8.dp),
        ) {
            ProfileCcwTagsContent(author, type, colors)
        }
        // The link text is drawn even when there is no student id, and in that case tapping it
        // does nothing because the let block is skipped.
        Text(
            "打开 CCW 主页",
            color = colors.accent,
            style = type.secondary,
            modifier = Modifier.padding(top = 8.dp).tap(scale = 0.95f) {
                // Failures to open the link are ignored
                author.ccwStudentOid?.let { oid -> runCatching { handler.openUri("https://www.ccw.site/student/" + oid) } }
            },
        )
    }
}
