/*
 * Click handler that opens the item user's page; a null user or id makes it a no-op.
 */
package ink.kuke.chat.feature.level

import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

private class CharmItemClick(
  private val item: CharmItem,
  private val nav: AppNav,
) : () -> Unit {
  override fun invoke() {
    item.user?.id?.let { nav.go(UserRoute(it)) }
  }
}
