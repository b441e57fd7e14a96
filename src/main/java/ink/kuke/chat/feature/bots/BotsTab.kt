package ink.kuke.chat.feature.bots

/**
 * Declaration order fixes ordinal and entries order; reordering changes both.
 */
enum class BotsTab { Square, Mine }
