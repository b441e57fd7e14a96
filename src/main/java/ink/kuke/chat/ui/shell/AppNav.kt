/*
 * Pages ask to move with go, which takes a route value of any type, or with back.
 */
package ink.kuke.chat.ui.shell

// 页面导航句柄。页面不直接碰 NavController，只发意图。
interface AppNav {
    fun go(route: Any)
    fun back()
}
