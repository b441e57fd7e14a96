/*
 * Lists four field identifiers; declaration order fixes each constant's ordinal.
 */
package ink.kuke.chat.feature.auth

internal enum class FieldId { User, Nick, Pass, Conf }
