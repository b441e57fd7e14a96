/*
 * Renders one comment thread as a lazy list card: the root comment with rootSize 34, then its
 * replies with rootSize 24, nested in an indented, rounded, muted box. Every comment goes through
 * BoardComment with the same view model, current user id, profile and user callback, so only the
 * size and nesting differ.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcColors

internal class ProfileBodyThreadCard(
    private val colors: KcColors,
    private val thread: TeamupThread,
    private val model: TeamupProfileViewModel,
    private val meId: Long?,
    private val profile: TeamupProfile,
    private val onUser: (Long) -> Unit,
) {
    @Composable
    fun LazyItemScope.Card() {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(colors.panel)
                    .padding(horizontal = 16.dp, vertical = 4.dp),
        ) {
            BoardComment(thread.root, model, meId, profile, rootSize = 34, onUser = onUser)
            // The nested box is built only when replies exist, so a thread with no replies shows
            // no empty muted strip.
            if (thread.replies.isNotEmpty()) {
                // The 44dp start padding comes before clip and background, so the indent stays
                // outside the rounded muted box, while the later 10dp/2dp padding insets the
                // replies inside it.
                Column(
                    modifier =
                        Modifier
                            .padding(start = 44.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.panelMuted)
                            .padding(horizontal = 10.dp, vertical = 2.dp),
                ) {
                    thread.replies.forEach { reply ->
                        BoardComment(reply, model, meId, profile, rootSize = 24, onUser = onUser)
                    }
                }
            }
        }
    }
}
