package ink.kuke.chat.ui.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.navigation.NavHostController
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.space.ProfileDrawerState

// Each tab page keeps its saved state under its own key while it is switched out.
@Composable
internal fun TabAnimatedContent(
    page: String,
    holder: SaveableStateHolder,
    graph: AppGraph,
    nav: NavHostController,
    drawer: ProfileDrawerState,
) {
    // The page string is the state key, so two tabs with the same name would share saved state.
    holder.SaveableStateProvider(page) {
        TabPageContent(page, graph, nav, drawer)
    }
}
