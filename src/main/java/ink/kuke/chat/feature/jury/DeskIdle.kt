/*
 * Closed set of idle states for the jury desk, so a `when` over DeskIdle needs no else branch.
 */
package ink.kuke.chat.feature.jury

/** Idle states of the jury desk. */
sealed interface DeskIdle {
    data object Empty : DeskIdle
    data object NotJuror : DeskIdle
    data class Restricted(val message: String) : DeskIdle

    /**
     * Cooldown and Limit keep their times as raw nullable strings.
     */
    data class Cooldown(val until: String?) : DeskIdle
    data class Limit(val resetsAt: String?) : DeskIdle
    data class Failed(val message: String) : DeskIdle
}
