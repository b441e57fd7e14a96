/*
 * Draws one row per nav feature id in a shared reorderable list and animates rows as their
 * positions change. The caller owns the list and the drag state (items, dragging, dragOffset,
 * settleOffset) and passes them in. Both the row body and its grip hand that same state, plus the
 * store, to navRowPointerInput and navRowHandleInput. The dragged row's vertical offset comes from
 * dragOffset plus settleOffset. Every other row uses its own restOffset spring to slide into a new
 * slot when its index changes.
 */
package ink.kuke.chat.feature.settings

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the reorderable nav feature list. The first two entries are the
 * bottom bar buttons, the rest fill the space page feature grid. A row can be
 * dragged by pressing on the row itself or on its grip.
 */
@Composable
internal fun ColumnScope.NavPrefsGroupContent(
    items: SnapshotStateList<String>,
    dragging: MutableState<String?>,
    dragOffset: MutableFloatState,
    settleOffset: Animatable<Float, AnimationVector1D>,
    store: NavPrefsStore,
    colors: KcColors,
    type: KcType,
    rowPitchPx: Float,
    view: View,
    scope: CoroutineScope,
) {
    // The index is the raw position in items, so an id unknown to NavFeatures is skipped but still
    // counts toward the numbering and the bottom-bar check.
    items.forEachIndexed { index, id ->
        val feature = NavFeatures.byId(id) ?: return@forEachIndexed
        // key(id) ties the remembered restOffset and displayIndex to the feature id rather than
        // the slot, so a row keeps its animation state when it moves within the list.
        key(id) {
            // Positions 0 and 1 are the bottom bar; any index of 2 or more goes to the grid.
            val inBottomBar = index < 2
            val isDragging = dragging.value == id

            val restOffset = remember { Animatable(0f) }
            // This starts at the first index seen, so the effect's first run finds no change and
            // does not animate.
            val displayIndex = remember { mutableIntStateOf(index) }
            // The effect relaunches on every index change. For example, with rowPitchPx of 100, a
            // row moving from index 3 to 1 snaps to +200 px, which is where it was drawn, then
            // springs to 0.
            LaunchedEffect(index) {
                val previousIndex = displayIndex.intValue
                displayIndex.intValue = index
                // The dragged row is excluded because it follows the finger through dragOffset.
                // isDragging is the value captured in the composition that launched this effect.
                if (previousIndex != index && !isDragging) {
                    // Start from where the row is drawn now and glide into the new slot.
                    restOffset.snapTo(restOffset.value + (previousIndex - index) * rowPitchPx)
                    restOffset.animateTo(
                        targetValue = 0f,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioLowBouncy,
                            stiffness = Spring.StiffnessMediumLow,
                        ),
                    )
                }
            }

            // This goes from 0 to 1 while the row is dragged and drives the corners, scale and
            // shadow together.
            val liftedProgress by animateFloatAsState(
                targetValue = if (isDragging) 1f else 0f,
                label = "lift",
            )

            val baseCorner = 14.dp
            // Corners are 0 dp at rest and 14 dp when fully lifted.
            val liftedShape = RoundedCornerShape(baseCorner * liftedProgress)

            val rowDraggedModifier = Modifier
                .fillMaxWidth()
                .height(RowPitch)
                .zIndex(if (isDragging) 1f else 0f)
                .graphicsLayer {
                    translationY = if (isDragging) {
                        dragOffset.floatValue + settleOffset.value
                    } else {
                        restOffset.value
                    }
                    // Slight scale-up lift on the dragged row.
                    val s = 1f + 0.025f * liftedProgress
                    scaleX = s
                    scaleY = s
                    // Shadow elevation scales from 0 up to 12 dp with the lift.
                    shadowElevation = 12.dp.toPx() * liftedProgress
                    shape = liftedShape
                    clip = false
                }
                .background(colors.panel, liftedShape)
                .pointerInput(id) {
                    navRowPointerInput(
                        id = id,
                        view = view,
                        dragging = dragging,
                        dragOffset = dragOffset,
                        store = store,
                        items = items,
                        scope = scope,
                        settleOffset = settleOffset,
                        rowPitchPx = rowPitchPx,
                    )
                }

            // The divider is hidden on the first row, on the dragged row and on the row just below
            // the dragged one, so no line touches the lifted row's edges.
            val showDivider = index > 0 &&
                (!isDragging) &&
                (dragging.value == null || items.getOrNull(index - 1) != dragging.value)

            Column(modifier = rowDraggedModifier) {
                // Alpha 0 keeps the divider's space in the layout, so a row's height stays the
                // same whether or not its divider shows.
                Box(
                    modifier = Modifier
                        .alpha(if (showDivider) 1f else 0f)
                ) {
                    RowDivider()
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(60.dp)
                        .padding(start = 14.dp, end = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    KcIcon(
                        icon = feature.icon(),
                        tint = if (inBottomBar) {
                            colors.accent
                        } else {
                            colors.muted
                        },
                        size = 20.dp,
                    )
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 14.dp),
                    ) {
                        Text(
                            text = "${index + 1}. ${feature.label}",
                            color = colors.text,
                            style = type.rowTitle,
                        )
                        Text(
                            text = if (inBottomBar) "底栏按钮" else "空间页功能宫格",
                            color = if (inBottomBar) colors.accent else colors.muted,
                            style = type.caption,
                        )
                    }
                    // The 48 dp box gives the grip a larger touch area than the 20 dp icon inside
                    // it.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .pointerInput(id) {
                                // Drag handle on the grip, wired to the same state as the row.
                                navRowHandleInput(
                                    id = id,
                                    view = view,
                                    dragging = dragging,
                                    dragOffset = dragOffset,
                                    store = store,
                                    items = items,
                                    scope = scope,
                                    settleOffset = settleOffset,
                                    rowPitchPx = rowPitchPx,
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        KcIcon(
                            icon = KcIcons.gripVertical,
                            tint = if (isDragging) colors.text else colors.subtle,
                            size = 20.dp,
                            contentDescription = "拖动排序",
                        )
                    }
                }
            }
        }
    }
}
