/*
 * Declares two top-level string constants, a display name and a type tag, visible package-wide.
 */
package ink.kuke.chat.core.model

const val SELF_CHAT_NAME = "我的电脑"
const val SELF_TYPE = "self"
