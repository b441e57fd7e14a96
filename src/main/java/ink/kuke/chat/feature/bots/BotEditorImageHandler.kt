/*
 * Adapts a picked image into an avatar upload. As a (Uri?) -> Unit it fits wherever a pick
 * callback is expected. A null uri is ignored; any other uri launches uploadAvatar in the stored
 * scope, writing to the held states.
 */
package ink.kuke.chat.feature.bots

import ink.kuke.chat.core.AppGraph

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Callback invoked when the user picks an image for the avatar.
 */
internal class BotEditorImageHandler(
    private val scope: CoroutineScope,
    private val avatarUrl: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val context: android.content.Context,
    private val graph: AppGraph,
    private val uploading: androidx.compose.runtime.MutableState<Boolean>,
) : (android.net.Uri?) -> Unit {

    override fun invoke(uri: android.net.Uri?) {
        uri?.let {
            scope.launch {
                uploadAvatar(context, it, graph, avatarUrl, error, uploading)
            }
        }
    }
}
