/*
 * Adds one PostCard row per post, and each card's click opens an OpenPostAction built from nav and
 * that post.
 */
package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import ink.kuke.chat.ui.shell.AppNav

internal fun LazyListScope.postItems(
    items: List<ProfilePost>,
    isSelf: Boolean,
    nav: AppNav,
) {
    // No key is given, so rows are keyed by their position.
    items(items) { post ->
        PostCard(
            post = post,
            isSelf = isSelf,
            onClick = OpenPostAction(nav, post),
        )
    }
}
