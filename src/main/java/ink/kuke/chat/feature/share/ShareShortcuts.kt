/*
 * Publishes the first four non-temporary conversations, in the order the conversations flow lists
 * them, as dynamic share-target shortcuts, and maps shortcut ids back to conversation ids. bind
 * starts a collector on the app graph's scope that rebuilds the whole set whenever those id/name
 * pairs change. conversationOf reverses the id scheme, reportUsed ranks a conversation, and clear
 * drops every dynamic shortcut. Each platform call sits in runCatching, so its failures are
 * silently dropped.
 */
package ink.kuke.chat.feature.share

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import ink.kuke.chat.core.AppGraph
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** 分享面板里的直达目标：最近的几个会话发布成动态分享快捷方式（见 res/xml/shortcuts.xml）。 */
object ShareShortcuts {
    /**
     * Shortcut ids are PREFIX plus the conversation id, e.g. conversation 42 becomes "conv_42".
     */
    private const val PREFIX = "conv_"
    private const val CATEGORY = "ink.kuke.chat.category.SHARE_TARGET"
    private const val MAX = 4

    fun bind(context: Context, graph: AppGraph) {
        val app = context.applicationContext
        graph.scope.launch {
            // distinctUntilChanged republishes only when an id or a name among the top four
            // changes; an empty list returns early and leaves the shortcuts already published in
            // place.
            graph.conversations.items
                .map { list -> list.filter { !it.isTemporary }.take(MAX).map { it.id to it.name() } }
                .distinctUntilChanged()
                .collect { top ->
                    if (top.isEmpty()) return@collect
                    // The intent carries no conversation; the target is known only from the
                    // shortcut id.
                    val shortcuts = top.map { (id, name) ->
                        ShortcutInfoCompat.Builder(app, PREFIX + id)
                            .setShortLabel(name)
                            .setLongLived(true)
                            .setCategories(setOf(CATEGORY))
                            .setIntent(Intent(Intent.ACTION_SEND).setPackage(app.packageName).setType("*/*"))
                            .build()
                    }
                    // setDynamicShortcuts replaces the previously published set rather than adding
                    // to it.
                    runCatching { ShortcutManagerCompat.setDynamicShortcuts(app, shortcuts) }
                }
        }
    }

    /**
     * "conv_42" gives 42; null, another prefix or a non-numeric tail such as "conv_x" gives null.
     */
    fun conversationOf(shortcutId: String?): Long? =
        shortcutId?.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.toLongOrNull()

    fun reportUsed(context: Context, conversationId: Long) {
        runCatching { ShortcutManagerCompat.reportShortcutUsed(context, PREFIX + conversationId) }
    }

    fun clear(context: Context) {
        runCatching { ShortcutManagerCompat.removeAllDynamicShortcuts(context) }
    }
}
