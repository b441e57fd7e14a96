package ink.kuke.chat.feature.contacts

import ink.kuke.chat.core.model.User
import ink.kuke.chat.ui.shell.AppNav
import ink.kuke.chat.ui.shell.UserRoute

/**
 * 打开该用户的个人主页。
 */
internal class OpenUserAction(private val nav: AppNav, private val user: User) : () -> Unit { override fun invoke() { nav.go(UserRoute(user.id)) }
 }
