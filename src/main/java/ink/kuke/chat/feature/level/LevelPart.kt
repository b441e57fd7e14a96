package ink.kuke.chat.feature.level

/**
 * A level icon kind together with how many of it are shown.
 */
data class LevelPart(val kind: LevelIconKind, val count: Int)
