/*
 * Renders the optional cover image slot through a composable invoke, with the picker launcher,
 * colors, text styles and image state passed in. While the shared state is null it shows a
 * tappable placeholder row that opens the system photo picker limited to images. Once a staged
 * image is present it shows that image cropped into a taller box, with an upload overlay and a
 * remove dot that sets the state back to null.
 */
package ink.kuke.chat.feature.teamup

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ink.kuke.chat.feature.feed.tap
import ink.kuke.chat.ui.icons.KcIcon
import ink.kuke.chat.ui.icons.KcIcons
import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

internal class BackgroundPicker(
    private val pickBackground: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val colors: KcColors,
    private val background: MutableState<StagedImage?>,
    private val type: KcType,
) {
    @Composable
    operator fun invoke() {
        // Reading the state here subscribes this composable to it, so any change recomposes and
        // switches branches. Copying it into a local also lets the else branch use the value as
        // non-null.
        val b = background.value
        if (b == null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .tap(scale = 0.98f) {
                        // Only the launch happens here; the chosen Uri goes to the callback
                        // registered with the launcher, not to this class.
                        pickBackground.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.panel),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                KcIcon(KcIcons.imagePlus, colors.muted, size = 22.dp)
                Text("选择封面图（可选）", color = colors.muted, style = type.secondary, modifier = Modifier.padding(start = 8.dp))
            }
        } else {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(110.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.panelMuted),
                contentAlignment = Alignment.TopStart,
            ) {
                // matchParentSize fills the 110 dp box without affecting its measurement, and Crop
                // scales the image to cover it, trimming whatever overflows.
                AsyncImage(
                    model = b.preview,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
                UploadOverlay(b)
                // Aligned to the top end, overriding the box's top start default; clearing the
                // state brings back the placeholder.
                RemoveDot(Modifier.align(Alignment.TopEnd)) { background.value = null }
            }
        }
    }
}
