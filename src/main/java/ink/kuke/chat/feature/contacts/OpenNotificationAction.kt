/*
 * Opens a single notification's route, or else its actor's user route; with neither, onOpen is
 * never called.
 */
package ink.kuke.chat.feature.contacts

import ink.kuke.chat.ui.shell.UserRoute

/** 打开通知:优先跳转 routeOf 给出的目标,否则打开发起人的主页。 */
internal fun Entry.openNotification(onOpen: (Any) -> Unit) {
    val n = (this as Entry.Single).n
    routeOf(n)?.let { onOpen(it) } ?: n.actor?.let { onOpen(UserRoute(it.id)) }
}
