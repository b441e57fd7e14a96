package ink.kuke.chat.feature.auth

/** Runs the given suspend block. */
internal class SuspendBlockRunner(
    private val block: suspend () -> Unit,
) {
    suspend operator fun invoke() {
        // Runs in the caller's coroutine; any exception from the block propagates to the caller.
        block()
    }
}
