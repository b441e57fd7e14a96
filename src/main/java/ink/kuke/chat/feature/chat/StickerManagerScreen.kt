package ink.kuke.chat.feature.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.userMessage
import ink.kuke.chat.ui.components.KcPage
import ink.kuke.chat.ui.shell.LocalAppNav
import ink.kuke.chat.ui.theme.KcTheme
import kotlinx.coroutines.launch

/**
 * 收藏表情管理页：表情墙（长按拖动排序）、从相册添加、多选后移到最前或删除。
 */
@Composable
fun StickerManagerScreen(graph: AppGraph) {
    val colors = KcTheme.colors
    val type = KcTheme.type
    val context = LocalContext.current
    val view = LocalView.current
    val nav = LocalAppNav.current
    val scope = rememberCoroutineScope()
    val failed = remember { mutableStateOf(false) }
    val reloads = remember { mutableStateOf(0) }
    val order = remember { mutableStateListOf<FavoriteSticker>() }
    val grid = rememberLazyGridState()
    val settle = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val adding = remember { mutableStateOf<String?>(null) }
    val selecting = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val dragKey = remember { mutableStateOf<Long?>(null) }
    val dragOrigin = remember { mutableStateOf<Offset?>(null) }
    val dragDelta = remember { mutableStateOf<Offset?>(null) }
    val settleKey = remember { mutableStateOf<Long?>(null) }
    val selected = remember { mutableStateListOf<Long>() }
    val confirmDelete = remember { mutableStateOf(false) }
    val cached = FavoriteStickers.items
    LaunchedEffect(reloads.value) {
        failed.value = false
        runCatching { FavoriteStickers.load(graph) }.onFailure { failed.value = true }
    }
    // The wall follows the loaded collection, except while a tile is being dragged.
    LaunchedEffect(cached) {
        if (dragKey.value == null) {
            order.clear()
            order.addAll(cached.orEmpty())
        }
    }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(STICKER_PICK_MAX)) { uris ->
        if (uris.isNotEmpty() && adding.value == null) scope.launch { addPickedStickers(graph, context, uris, adding) }
    }
    val exitSelecting = {
        selecting.value = false
        selected.clear()
    }
    // Runs one remote write; the wall goes back to the stored order if it fails.
    val write: (suspend () -> Unit, String?, () -> Unit) -> Unit = { block, done, after ->
        busy.value = true
        scope.launch {
            runCatching { block() }
                .onSuccess {
                    done?.let { toast(context, it) }
                    after()
                }
                .onFailure {
                    toast(context, it.userMessage())
                    order.clear()
                    order.addAll(FavoriteStickers.items.orEmpty())
                }
            busy.value = false
        }
    }

    KcPage("表情管理", { nav.back() }) {
        Column(Modifier.fillMaxSize()) {
            if (!cached.isNullOrEmpty()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("共 ${order.size} 个", color = colors.subtle, style = type.caption, modifier = Modifier.weight(1f))
                    Text(
                        if (selecting.value) "完成" else "多选",
                        color = colors.accent,
                        style = type.secondary,
                        modifier = Modifier.clickable { if (selecting.value) exitSelecting() else selecting.value = true }.padding(6.dp),
                    )
                }
            }
            Box(Modifier.weight(1f)) {
                StickerManagerContent(
                    cached, failed, reloads, type, colors, order, grid, view, scope, settle, context, graph, pick, order,
                    adding, selecting, busy, dragKey, dragOrigin, dragDelta, settleKey, selected, confirmDelete, write, exitSelecting,
                )
            }
        }
    }
    if (confirmDelete.value) {
        KcConfirm(
            title = "删除表情",
            text = "删除选中的 ${selected.size} 个表情？",
            confirmLabel = "删除",
            danger = true,
            onConfirm = {
                confirmDelete.value = false
                val ids = selected.toList()
                write({ deleteFavoriteStickers(graph, ids) }, "已删除") { exitSelecting() }
            },
            onDismiss = { confirmDelete.value = false },
        )
    }
}
