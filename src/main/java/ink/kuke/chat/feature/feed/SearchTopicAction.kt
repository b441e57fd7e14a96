package ink.kuke.chat.feature.feed

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.TopicRoute

/**
 * Opens the topic route for a searched name, but stays put when it names the current topic.
 */
internal class SearchTopicAction(
    private val name: String,
    private val nav: AppNav,
) : Function1<String, Unit> {
    override fun invoke(it: String) {
        // On topic "kotlin", searching "Kotlin" does nothing.
        if (!it.equals(name, ignoreCase = true)) nav.go(TopicRoute(it))
    }
}
