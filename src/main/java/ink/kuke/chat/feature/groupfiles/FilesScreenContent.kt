/*
 * Captures the screen's arguments so that filesScreen can be called through the (Composer, Int)
 * function shape, handing the caller's Composer and changed flags through unchanged on every call.
 */
package ink.kuke.chat.feature.groupfiles

import androidx.compose.runtime.Composer
import ink.kuke.chat.core.AppGraph

class FilesScreenContent(val graph: AppGraph, val conversationId: Long, val folderId: Long, val title: String, val fileId: Long, val isAdmin: Boolean, val path: String, val onBack: () -> Any?, val mode: Int, val count: Int) : (Composer, Int) -> Any? {
    override operator fun invoke(composer: Composer, changed: Int) = filesScreen(graph, conversationId, folderId, title, fileId, isAdmin, path, onBack, mode, count, composer, changed)
}
