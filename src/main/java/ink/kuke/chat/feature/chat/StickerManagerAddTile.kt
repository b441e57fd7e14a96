/*
 * Draws the sticker grid's "add" cell. The class holds a picker launcher and a nullable adding
 * state, and its invoke shows the tile as busy whenever that state holds any non-null value. A tap
 * launches an image-only picker. AddStickerTile draws a square bordered tile and turns clicks off
 * while busy, so no second pick can start until the state goes back to null.
 */
package ink.kuke.chat.feature.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcTheme

/**
 * The "Add" cell of the sticker grid: opens the photo picker for images,
 * shown busy while a sticker is being added.
 */
internal class StickerManagerAddTile(
    val pick: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    val adding: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        AddStickerTile(
            adding.value != null,
            {
                // The launcher's result type is a list of Uris, so one pick can return several
                // images, and ImageOnly keeps videos out of the picker.
                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
        )
    }
}

/** 表情墙里的「添加」格：虚线框 + 加号；添加进行中显示「添加中」且不再响应。 */
@Composable
internal fun AddStickerTile(busy: Boolean, onClick: () -> Unit) {
    val colors = KcTheme.colors
    // aspectRatio(1f) keeps the tile square at whatever column width the grid gives it. Clip comes
    // before clickable with the same 9.dp shape as the border, so the press indication stays
    // inside the rounded corners.
    Box(
        Modifier.aspectRatio(1f).padding(5.dp).clip(RoundedCornerShape(9.dp))
            .border(1.dp, colors.borderStrong, RoundedCornerShape(9.dp))
            .clickable(enabled = !busy, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The idle label uses "\n" to put the plus sign on its own line above the word.
        // TextAlign.Center centers both lines.
        Text(if (busy) "添加中…" else "+\n添加", color = colors.muted, style = KcTheme.type.caption, textAlign = TextAlign.Center)
    }
}
