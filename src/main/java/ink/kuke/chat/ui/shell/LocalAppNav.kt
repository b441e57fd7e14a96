@file:JvmName("RoutesKt")

package ink.kuke.chat.ui.shell

import androidx.compose.runtime.compositionLocalOf

/** 只能在 MainShell 内通过 [LocalAppNav] 取用，未提供时取用直接报错。 */
val LocalAppNav = compositionLocalOf<AppNav> {
    // No default AppNav exists, so reading this outside a provider fails immediately.
    error("LocalAppNav 没有提供：只能在 MainShell 里面用")
}
