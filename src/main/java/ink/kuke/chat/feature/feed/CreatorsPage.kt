/*
 * Shows the creators list as its own page, backed by a CreatorsViewModel keyed "creators-page" and
 * built from the app graph. The page wires retry, pull-to-refresh and load-more into that view
 * model.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.components.KcPage

/** 大佬入住 — 独立页。 */
@Composable
fun CreatorsHallPage(graph: AppGraph, onBack: () -> Unit, onOpenUser: (Long) -> Unit) {
    val vm: CreatorsViewModel = viewModel(
        key = "creators-page",
        factory = viewModelFactory { initializer { CreatorsViewModel(graph) } },
    )
    LaunchedEffect(Unit) {
        // Runs once when the page enters composition. needsRefresh is cleared before the load, so
        // a list restored from cache gets exactly one silent refresh. That refresh shows no
        // skeleton because loaded is already true.
        if (!vm.state.loading && (!vm.state.loaded || vm.state.needsRefresh)) { vm.state.needsRefresh = false; vm.load(reset = true) }
    }
    KcPage("大佬入住", onBack) {
        CreatorsHall(state = vm.state, onRetry = { vm.load(reset = true) }, onRefresh = { vm.load(reset = true, pull = true) }, onLoadMore = { vm.load(reset = false) }, onOpen = onOpenUser, modifier = Modifier.fillMaxSize(), false)
    }
}
