/*
 * Names the two kinds of snap a Snap can carry.
 */
package ink.kuke.chat.feature.auth

enum class SnapType {
    Insert,
    Top,
}
