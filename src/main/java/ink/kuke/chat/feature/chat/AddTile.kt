/*
 * Declares a private two-value enum, Pick and Shoot, visible only within this file.
 */
package ink.kuke.chat.feature.chat

private enum class AddTile { Pick, Shoot }
