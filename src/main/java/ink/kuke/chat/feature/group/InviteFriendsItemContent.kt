/*
 * Renders one row of an invite-friends lazy list. For each index, the item function takes the user
 * at that position and composes a row with an avatar, name, handle and a round check mark. Two
 * shared MutableState sets drive the row. memberIds marks users already in the group, who are
 * dimmed and cannot be clicked, and selected marks users picked for invitation, whose check circle
 * is filled. Tapping an enabled row passes selected, the user and its current picked flag to
 * InviteFriendToggle.
 */
package ink.kuke.chat.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.components.Avatar
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Serves as the itemContent function of a lazy items call. The fields are captured once, and index
 * picks the entry on each call.
 */
internal class InviteFriendsItemContent(
    private val items: List<User>,
    private val memberIds: MutableState<Set<Long>>,
    private val selected: MutableState<Set<Long>>,
    private val colors: KcColors,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // dirty merges the caller's mask with fresh checks, made only where the caller left a
        // parameter's bits unset. For scope, 0x4 means changed and 0x2 means same; for index, 0x20
        // and 0x10 do the same.
        var dirty = changed
        if ((changed and 0x6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // Skips only if the masked bits equal 0x92 and the composer allows skipping. For example,
        // with changed 0 and nothing changed, dirty is 0x12, which fails the test, so the row is
        // composed again.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Start and end are guarded by the same check, so the trace events stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // index must lie within items, or the lookup throws.
            val user = items[index]
            // Must be closed by the matching endReplaceGroup below, or the group nesting is left
            // unbalanced.
            composer.startReplaceGroup(386069726)
            // Runs the row as composable content on the lazy list's composer.
            val content: @Composable () -> Unit = { ItemRow(user) }
            // The @Composable lambda is called as a function of the composer and a changed mask;
            // passing 0 claims no known parameter state.
            @Suppress("UNCHECKED_CAST")
            (content as (Composer, Int) -> Unit).invoke(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    @Composable
    private fun ItemRow(user: User) {
        // Reading both states here ties the row's recomposition to either set being replaced.
        val already: Boolean = user.id in memberIds.value
        val picked: Boolean = user.id in selected.value
        // Existing members get no click handling. Because padding comes after clickable, the touch
        // area includes the padding.
        val rowModifier: Modifier = Modifier.fillMaxWidth().clickable(
            enabled = !already,
            onClick = remember(picked, user) {
                InviteFriendToggle(selected, user, picked)
            },
        ).padding(
            horizontal = 20.dp,
            vertical = 8.dp,
        )
        Row(
            rowModifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                user.avatarUrl,
                user.displayName,
                user.id,
                40.dp,
            )
            // weight(1f) gives the text column the width left between the avatar and the check
            // circle, pushing the circle to the end.
            Column(
                modifier = Modifier.weight(1f).padding(
                    start = 12.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = 0.dp,
                ),
            ) {
                Text(
                    user.displayName,
                    style = KcTheme.type.rowTitle,
                    color = if (already) (colors.subtle) else (colors.text),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Members see a fixed label in place of the @username handle.
                Text(
                    text = if (already) ("已在群里") else ("@" + user.username),
                    style = KcTheme.type.caption,
                    color = colors.subtle,
                    maxLines = 1,
                )
            }
            // When picked, the circle is filled and outlined in the fill color. Unpicked, it is
            // transparent with a strong border, dimmed to 0.4 alpha for members.
            Box(
                modifier = Modifier.size(22.dp).clip(
                    shape = CircleShape,
                ).background(color = if (picked) (colors.fill) else (Color.Transparent)).border(
                    width = 1.5.dp,
                    color = if (picked) (colors.fill) else (colors.borderStrong.copy(
                        alpha = if (already) (0.4f) else (1f),
                    )),
                    shape = CircleShape,
                ),
                contentAlignment = Alignment.Center,
            ) {
                if (picked) {
                    KcIcon(
                        icon = KcIcons.check,
                        tint = colors.onFill,
                        size = 14.dp,
                    )
                }
            }
        }
    }
}
