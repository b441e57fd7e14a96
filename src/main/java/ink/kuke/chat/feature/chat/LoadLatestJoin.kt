/*
 * Suspends the caller until the wrapped job completes or is cancelled.
 */
package ink.kuke.chat.feature.chat

import kotlinx.coroutines.Job

internal class LoadLatestJoin(private val job: Job) {
    suspend fun run() {
        job.join()
    }
}
