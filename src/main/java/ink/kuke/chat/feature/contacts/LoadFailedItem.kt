/*
 * Renders the contacts list's failed-load state: the failure message centered in muted text, with
 * a retry button beneath it. Retry launches loadContacts in the supplied scope, passing the graph,
 * the shared friendsState, the social API and both cache slots. The new result therefore reaches
 * the screen through friendsState and recomposition, not through this item, whose friendsLoad
 * stays the value it was built with.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.data.CacheSlot
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LoadFailedItem(
    private val friendsLoad: Load<List<Friendship>>,
    private val type: KcType,
    private val colors: KcColors,
    private val scope: CoroutineScope,
    private val social: SocialApi,
    private val friendsCache: CacheSlot<List<Friendship>>,
    private val graph: AppGraph,
    private val pendingCache: CacheSlot<Int>,
    private val friendsState: MutableState<Load<List<Friendship>>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Precondition: friendsLoad must be Load.Failed, or this cast throws
            // ClassCastException during composition.
            Text(
                text = (friendsLoad as Load.Failed).message,
                color = colors.muted,
                textAlign = TextAlign.Center,
                style = type.secondary,
            )
            Spacer(modifier = Modifier.height(12.dp))
            SmallButton(
                label = "重试",
                primary = true,
                onClick = {
                    scope.launch {
                        // Each tap launches its own coroutine, and nothing here stops a second
                        // load while one is running; the trailing false is passed through to
                        // loadContacts.
                        loadContacts(graph, friendsState, social, friendsCache, pendingCache, false)
                    }
                }
            )
        }
    }
}
