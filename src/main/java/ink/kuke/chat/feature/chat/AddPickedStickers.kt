/*
 * Adds the picked image URIs as favorite stickers, mirroring each progress status into adding,
 * then clears adding and toasts the returned summary.
 */
package ink.kuke.chat.feature.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ink.kuke.chat.core.AppGraph

internal suspend fun addPickedStickers(
  graph: AppGraph,
  context: Context,
  uris: List<Uri>,
  adding: MutableState<String?>,
) {
  val summary = addFavoriteStickers(graph, context, uris) { status -> adding.value = status }
  adding.value = null
  context.toast(summary)
}
