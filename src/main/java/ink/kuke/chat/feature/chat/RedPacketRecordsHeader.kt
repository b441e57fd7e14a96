/*
 * Draws the status line under a record list: a loading note, a tappable retry message after an
 * error, or the total count once every record has loaded. It reads only shared state held by the
 * screen. Retry clears the error and then runs loadRedPacketRecords in the given scope with those
 * same state holders.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The only state this class writes directly is errorState; all other holders are passed on to
 * loadRedPacketRecords on retry.
 */
private class RedPacketRecordsHeader(
    private val colors: KcColors,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val items: SnapshotStateList<RedPacketRecord>,
    private val sent: Boolean,
    private val graph: AppGraph,
    private val tabState: MutableIntState,
    private val totalState: MutableIntState,
    private val sumState: MutableState<Int>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Loading is checked first, so an old error stays hidden while a load runs.
            if (loadingState.value) {
                Text(
                    "加载中…",
                    style = KcTheme.type.caption,
                    color = colors.subtle,
                )
            } else if (errorState.value != null) {
                Text(
                    "加载失败，点这里重试",
                    style = KcTheme.type.caption,
                    color = colors.danger,
                    modifier = Modifier.clickable {
                        // Clearing the error first replaces this retry text on the next
                        // recomposition, before the load starts.
                        errorState.value = null
                        scope.launch {
                            loadRedPacketRecords(
                                tabState,
                                loadingState,
                                items,
                                totalState,
                                sumState,
                                sent,
                                graph,
                                errorState,
                            )
                        }
                    },
                )
            } else if (items.size >= totalState.intValue) {
                // Shown once the loaded count reaches the total: 20 of 20 shows "共 20 条", while 15
                // of 20 shows nothing and leaves an empty padded box.
                Text(
                    "共 ${totalState.intValue} 条",
                    style = KcTheme.type.caption,
                    color = colors.subtle,
                )
            }
        }
    }
}
