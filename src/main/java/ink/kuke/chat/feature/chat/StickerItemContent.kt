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

/**
 * Builds the cell for one grid index. A tile that is being dragged or is settling is drawn above
 * its neighbours. It also skips the placement animation, so the grid does not slide it away from
 * the drag position.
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
    // The layer block is rebuilt only when one of the keys above changes, not on every
    // recomposition.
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
      // Keyed on id alone, so one sticker keeps the same click handler across recompositions.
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
