package ink.kuke.chat.feature.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The "Add" cell of the sticker grid: opens the photo picker for images,
 * shown busy while a sticker is being added.
 */
internal class StickerManagerAddTile(
    val pick: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
    val adding: MutableState<String?>,
) : @Composable LazyGridItemScope.() -> Unit {
    @Composable
    override fun invoke(itemScope: LazyGridItemScope) {
        // The tile shows busy whenever adding holds any non-null value. The click is still passed
        // in, so AddStickerTile decides whether taps count while busy.
        AddStickerTile(
            adding.value != null,
            {
                // The launcher returns a List of Uri, so several images can come back from one
                // pick.
                pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
        )
    }
}
