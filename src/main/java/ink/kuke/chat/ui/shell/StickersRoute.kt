/*
 * Serializable singleton without arguments, so it carries no per-use data at all.
 */
package ink.kuke.chat.ui.shell

import kotlinx.serialization.Serializable

@Serializable
data object StickersRoute
