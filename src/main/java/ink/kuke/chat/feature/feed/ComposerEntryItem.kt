package ink.kuke.chat.feature.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ComposerEntryItem(private val meName: String?, private val meId: Long?, private val meAvatar: String?, private val onCompose: () -> Unit) : @Composable (LazyItemScope) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope) {
    // A null user id becomes 0L and a null name "", because ComposerEntry takes non-null values.
    ComposerEntry(meName ?: "", meId ?: 0L, meAvatar, onCompose)
  }
}
