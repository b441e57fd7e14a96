/*
 * Packs every input of the profile list into one object that can be passed wherever a
 * LazyListScope receiver lambda is expected. Invoking it forwards all stored fields unchanged,
 * plus the given scope, to buildTeamupProfileList.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.lazy.LazyListScope
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Lazy list content of the teamup profile screen.
 */
class TeamupProfileLazyListContent(
    val profile: TeamupProfile,
    val label: String,
    val author: TeamupAuthor,
    val model: TeamupProfileViewModel,
    val items: List<TeamupThread>,
    val colors: KcColors,
    val onUser: (Long) -> Unit,
    val type: KcType,
    val onAction: (Long, String) -> Unit,
    val meId: Long?,
) : (LazyListScope) -> Unit {
    /**
     * Each call emits items from the values captured at construction, so new data needs a new
     * instance.
     */
    override fun invoke(scope: LazyListScope): Unit =
        buildTeamupProfileList(
            profile = profile,
            label = label,
            author = author,
            model = model,
            items = items,
            colors = colors,
            onUser = onUser,
            type = type,
            onAction = onAction,
            meId = meId,
            scope = scope,
        )
}
