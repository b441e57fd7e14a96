package ink.kuke.chat.feature.tasks

/**
 * How the task list is laid out: by due bucket, as a board of task groups, or as the dashboard.
 */
internal enum class ViewMode { List, Board, Dashboard }
