/*
 * Lists the kinds of drawable elements an Item can be.
 */
package ink.kuke.chat.feature.auth

enum class ItemKind { Text, Pill, Drop, Hex, HexSlot, InnerStack, Flag, Icon, VLine, Arrow }
