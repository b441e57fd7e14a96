/*
 * Renders a group's emoji page as a composable function object whose state lives in MutableState
 * holders passed in by the caller. Reading sorting and busy inside invoke makes the page recompose
 * when they change. Writing to sorting, busy and dialog is how the body hands work back: sorting
 * switches between the reorder list and the normal view, dialog selects which emoji dialog is
 * wanted, and busy locks input while a save runs. Saving a new order is launched on the supplied
 * scope using graph and conversationId, and picking images starts the photo picker through the
 * supplied launcher.
 */
package ink.kuke.chat.feature.group

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.core.net.Endpoints
import ink.kuke.chat.feature.chat.StateText
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the group emoji page: the sort list while sorting, otherwise the
 * add tiles (for managers) and the emoji grid.
 */
internal class GroupEmojiPageBody(
    private val emojis: List<GroupEmoji>,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val conversationId: Long,
    private val context: Context,
    private val sorting: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val canManage: Boolean,
    private val full: Boolean,
    private val type: KcType,
    private val colors: KcColors,
    private val list: List<GroupEmoji>?,
    private val pick: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val dialog: MutableState<EmojiDialog?>,
) : @Composable () -> Unit {
    /**
     * The opt-in is needed for combinedClickable, which gives the grid tiles separate tap and
     * long-press handlers.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    override fun invoke() {
        // While sorting, the sort list replaces the whole body, and the return below keeps the add
        // tiles and grid from also being composed.
        if (sorting.value) {
            // The first lambda cancels, leaving sorting mode without saving; the trailing lambda
            // receives the emoji ids in their new order.
            EmojiSortList(emojis, busy.value, { sorting.value = false }) { ids ->
                // Unchanged order: just leave sorting mode.
                if (ids == emojis.map { it.id }) {
                    sorting.value = false
                } else {
                    busy.value = true
                    // busy is set before launching, so the sort list is already disabled while the
                    // new order is saved; on failure sorting stays on and the user can retry.
                    // reorderEmojis clears busy after either outcome, so a failed reorder
                    // re-enables the sort list and the add tiles instead of leaving them locked.
                    scope.launch { reorderEmojis(graph, conversationId, ids, context, sorting, busy) }
                }
            }
            return
        }
        Column(
            Modifier
                .fillMaxSize(),
        ) {
            // Only managers see the add row and the hint line; other members get just the grid or
            // a state message.
            if (canManage) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Both add tiles are disabled when the group is full or a save is running;
                    // with full true and busy false, the two add tiles are off but the sort tile
                    // stays usable, so a full set can still be reordered.
                    AddTile(
                        icon = KcIcons.imagePlus,
                        text = "从相册添加",
                        enabled = !full && !busy.value,
                        modifier = Modifier.weight(1f),
                    ) { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                    // This tile does not add anything itself; it only sets dialog to Favorites.
                    AddTile(
                        icon = KcIcons.heart,
                        text = "从收藏添加",
                        enabled = !full && !busy.value,
                        modifier = Modifier.weight(1f),
                    ) { dialog.value = EmojiDialog.Favorites }
                    // The sort tile appears only with two or more emojis, since a single item has
                    // no order to change. Its 0.7 weight against 1 and 1 gives it 0.7 / 2.7 of the
                    // row width.
                    if (emojis.size >= 2) {
                        AddTile(
                            icon = KcIcons.gripVertical,
                            text = "排序",
                            enabled = !busy.value,
                            modifier = Modifier.weight(0.7f),
                        ) { sorting.value = true }
                    }
                }
                // When full, the hint switches to the limit message in the warn colour; otherwise
                // it explains long-press actions and the upload rules in the muted colour.
                Text(
                    text = if (full) "已达上限 60 个，删掉一些才能继续添加" else "长按表情可以重命名或删除。单张不超过 1MB，动图会保留动画。",
                    style = type.caption,
                    color = if (full) colors.warn else colors.muted,
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 4.dp),
                )
            }
            when {
                // A null list means the data has not arrived yet, and it is checked first; the
                // empty check and the grid below read emojis, not list.
                list == null -> StateText("加载中…")
                // The empty message differs by role: managers are pointed at the add tiles above,
                // while other members are only told that the group has no emojis.
                emojis.isEmpty() ->
                    StateText(
                        if (canManage) "还没有群表情，点上面添加第一个" else "本群还没有表情",
                    )
                else ->
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(horizontal = 8.dp),
                        contentPadding = PaddingValues(0.dp, 0.dp, 0.dp, 24.dp),
                    ) {
                        // Keying items by id keeps each tile's identity when emojis are reordered
                        // or deleted. Tap opens Rename and long press opens Actions, both only for
                        // managers; for other members the tiles do nothing when touched.
                        items(emojis, key = { it.id }) { e ->
                            Box(
                                Modifier
                                    .padding(2.dp)
                                    .aspectRatio(1f)
                                    .clip(MaterialTheme.shapes.medium)
                                    .border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.medium)
                                    .combinedClickable(
                                        onClick = { if (canManage) dialog.value = EmojiDialog.Rename(e) },
                                        onLongClick = { if (canManage) dialog.value = EmojiDialog.Actions(e) },
                                    )
                                    .padding(4.dp),
                                contentAlignment = Alignment.Center,
                            ) { AsyncImage(Endpoints.absolute(e.url), e.name, contentScale = ContentScale.Crop) }
                        }
                    }
            }
        }
    }
}
