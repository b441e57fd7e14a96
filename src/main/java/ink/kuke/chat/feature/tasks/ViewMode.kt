package ink.kuke.chat.feature.tasks

/**
 * Private top-level, so these modes are visible only within this file.
 */
private enum class ViewMode { List, Board, Dashboard }
