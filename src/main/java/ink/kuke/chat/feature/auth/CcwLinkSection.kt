/*
 * Shows, inside a column, a link that opens the challenge's comment page and a small subtle hint
 * below it telling the user which CCW account to comment with.
 */
package ink.kuke.chat.feature.auth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.sp

import ink.kuke.chat.ui.theme.KcColors

/** Local composable. */
private class CcwLinkSection(private val scope: ColumnScope, private val uriHandler: UriHandler, private val challenge: CcwChallenge, private val colors: KcColors) {
    @Composable
    fun Content() {
        LinkText("打开 CCW 作品页") {
                // Any exception thrown by openUri is caught and dropped, so a failed launch leaves
                // the screen unchanged.
                runCatching { uriHandler.openUri(challenge.commentUrl) }
        }
        Text(
            "要用绑定的那个 CCW 账号评论。",
            color = colors.subtle,
            fontSize = 12.sp,
        )
    }
}
