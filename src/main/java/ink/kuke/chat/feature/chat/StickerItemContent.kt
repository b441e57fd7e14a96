/*
 * Renders one cell of the favorite-sticker grid, with multi-select and dragging.
 * stickerItemContent reads state owned by the caller (the selected id list, the selecting flag,
 * dragKey, settleKey, dragDelta and the settle animation) to decide each tile's layering, scale
 * and vertical offset, then draws the tile with StickerTile. Taps go through
 * selectOrOpenStickerItem to StickerManagerSelectAction, which receives the same state holders.
 * Selection and drag state are therefore shared by every tile.
 */
package ink.kuke.chat.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcTheme

/**
 * Returns the item lambda for the grid, and each call reads items[index], so index must lie within
 * items. The tile whose id equals dragKey is dragging. That tile, or the one matching settleKey,
 * is settling: it gets zIndex 1 and no animateItem, so it draws above its neighbours and its
 * offset comes only from the graphics layer.
 */
private fun stickerItemContent(
  items: List<FavoriteSticker>,
  selected: SnapshotStateList<Long>,
  grid: LazyGridState,
  settle: Animatable<Float, AnimationVector1D>,
  dragKey: MutableState<Long?>,
  settleKey: MutableState<Long?>,
  selecting: MutableState<Boolean>,
  dragOrigin: MutableState<Float>,
  dragDelta: MutableState<Float>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
  val sticker = items[index]
  val id = sticker.assetId
  val isDragging = dragKey.value == id
  val isSettling = isDragging || settleKey.value == id
  val lift = animateFloatAsState(
    targetValue = if (isDragging) 1f else 0f,
    label = "stickerLift",
  )
  val isSelecting = selecting.value
  val isSelected = id in selected
  val placement = if (isSettling) Modifier.zIndex(1f) else Modifier.animateItem(fadeInSpec = null, fadeOutSpec = null)
  val graphicsModifier = remember(
    isDragging,
    grid,
    id,
    settle,
    lift,
  ) {
    // The block is remembered per isDragging, id, settle and lift. It reads dragDelta, settle and
    // lift inside the layer, so their changes redraw the tile without recomposing it.
    graphicsLayerWithAutoScroll(
      dragging = isDragging,
      assetId = id,
      settle = settle,
      grid = grid,
      dragOrigin = dragOrigin,
      dragDelta = dragDelta,
      settleKey = settleKey,
      lift = lift,
    )
  }
  StickerTile(
    sticker = sticker,
    selecting = isSelecting,
    selected = isSelected,
    modifier = placement.graphicsLayer(block = graphicsModifier),
    onClick = remember(id) {
      // Remembered per id only. The action holds the shared state objects, so it acts on the
      // selection as it stands when tapped.
      selectOrOpenStickerItem(
        assetId = id,
        selected = selected,
        dragKey = dragKey,
        settleKey = settleKey,
        selecting = selecting,
      )
    },
  )
}

/** 贴图格的图层：拖着的那张跟手并放大一点，缓回中的那张带着余下的位移。 */
private fun graphicsLayerWithAutoScroll(
  dragging: Boolean,
  assetId: Long,
  settle: Animatable<Float, AnimationVector1D>,
  grid: LazyGridState,
  dragOrigin: MutableState<Float>,
  dragDelta: MutableState<Float>,
  settleKey: MutableState<Long?>,
  lift: State<Float>,
): GraphicsLayerScope.() -> Unit = {
  val scale = 1f + 0.1f * lift.value
  scaleX = scale
  scaleY = scale
  translationY = when {
    // The dragged tile follows the finger by dragDelta. Scale is 1 + 0.1 × lift, so a lift of 0.5
    // midway through the animation gives 1.05, and full lift gives 1.1.
    dragging -> dragDelta.value
    // After release, the tile named by settleKey keeps the remaining offset held by settle as it
    // eases back. Every other tile sits at 0.
    settleKey.value == assetId -> settle.value
    else -> 0f
  }
}

/** 一张收藏贴图；多选时右上角显示勾选状态。 */
@Composable
private fun StickerTile(sticker: FavoriteSticker, selecting: Boolean, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
  val colors = KcTheme.colors
  // The accent border depends only on selected, and the click handler covers the whole padded
  // tile.
  Box(
    modifier.aspectRatio(1f).padding(5.dp).clip(RoundedCornerShape(9.dp))
      .then(if (selected) Modifier.border(2.dp, colors.accent, RoundedCornerShape(9.dp)) else Modifier)
      .clickable(onClick = onClick),
  ) {
    // Inset 5 dp inside the clipped tile; Fit keeps the whole sticker visible whatever its aspect
    // ratio.
    AsyncImage(Meta.imageUrl(sticker.url), null, Modifier.padding(5.dp).fillMaxSize(), contentScale = ContentScale.Fit)
    // The check or empty circle appears only in selecting mode.
    if (selecting) {
      KcIcon(
        if (selected) KcIcons.checkCircle else KcIcons.circle, if (selected) colors.accent else colors.subtle,
        Modifier.align(Alignment.TopEnd).padding(4.dp), 18.dp,
      )
    }
  }
}

/** 点一张贴图：进入（或留在）多选并切换它的勾选。 */
private fun selectOrOpenStickerItem(
  assetId: Long,
  selected: SnapshotStateList<Long>,
  dragKey: MutableState<Long?>,
  settleKey: MutableState<Long?>,
  selecting: MutableState<Boolean>,
): () -> Unit = StickerManagerSelectAction(assetId, selected, dragKey, settleKey, selecting)
