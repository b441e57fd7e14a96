/*
 * Renders Hero as a lazy-list item, passing the user's display name, or an empty string when there
 * is no user.
 */
package ink.kuke.chat.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ink.kuke.chat.core.model.User

internal class HomeHeroItem(private val me: User?) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        Hero(me?.displayName.orEmpty())
    }
}
