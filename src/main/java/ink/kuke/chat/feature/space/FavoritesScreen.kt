/*
 * Shows the favorites page: a loader fetches every bookmarked message from the API, and the screen
 * switches between a spinner, an error view with retry, and a tab-filtered list. The loader is
 * tied to the screen cache slot keyed "favorites". The selected tab index is held in local state
 * and passed down to FavoritesListContent with the list, the theme objects, the navigation, the
 * message actions and the observed conversations state.
 */
package ink.kuke.chat.feature.space

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.model.Message
import ink.kuke.chat.core.net.kcJson
import ink.kuke.chat.feature.chat.ReadOnlyMessageHost
import ink.kuke.chat.feature.settings.Load
import ink.kuke.chat.feature.settings.rememberLoader
import ink.kuke.chat.ui.components.ErrorState
import ink.kuke.chat.ui.components.KcLoading
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.ChatRoute
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

@Composable
fun FavoritesScreen(graph: AppGraph) {
    val nav = LocalAppNav.current
    val colors = KcTheme.colors
    val type = KcTheme.type
    val conversations = graph.conversations.items.collectAsStateWithLifecycle()
    val slot = graph.screenCache.slot<List<Message>>("favorites")
    // Keyed on graph, so the suspend lambda is rebuilt only when the graph changes, and
    // rememberLoader gets the same fetch across recompositions.
    val fetch = remember(graph) {
        suspend {
            val body = graph.api.get("/conversations/bookmarks/all")
            // The endpoint answers either with a bare array or with an object holding it under "items".
            val array = when (body) {
                is JsonArray -> body
                else -> (body as? JsonObject)?.get("items") as? JsonArray ?: JsonArray(emptyList())
            }
            // Decodes with the shared kcJson setup; a body of neither shape arrives here as an
            // empty array and yields an empty list rather than an error.
            kcJson.decodeFromJsonElement(ListSerializer(Message.serializer()), array)
        }
    }
    val loader = rememberLoader(Unit, slot = slot, fetch = fetch)
    // Index of the selected kind tab, starting at 0; it is remembered only while this screen stays
    // in composition.
    val filter = remember { mutableIntStateOf(0) }
    ReadOnlyMessageHost(graph) { actions ->
        KcPage(title = "收藏", onBack = { nav.back() }) {
            val data = loader.data
            when {
                // The spinner and the error view appear only while there is no data, so once a
                // list has loaded, a later reload or error leaves it on screen.
                data == null && loader.state is Load.Loading -> KcLoading(Modifier.fillMaxSize())
                data == null && loader.lastError != null -> ErrorState("暂时无法加载收藏", { loader.load() }, Modifier.fillMaxSize())
                else -> {
                    // Null data that is neither loading nor errored is shown as an empty list.
                    val all = data ?: emptyList()
                    Column(Modifier.fillMaxSize()) {
                        // The tabs sit above the list, so they stay reachable when the filter
                        // empties it.
                        KindTabs(selected = filter.intValue, onSelect = { filter.intValue = it }, colors = colors, type = type)
                        FavoritesListContent(all, colors, nav, actions, type, conversations, filter)
                    }
                }
            }
        }
    }
}
