/*
 * Names the four boards: Level, Charm, Intimacy and Jury.
 */
package ink.kuke.chat.feature.level

enum class Board { Level, Charm, Intimacy, Jury }
