package ink.kuke.chat.feature.user

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ink.kuke.chat.core.AppGraph
import ink.kuke.chat.feature.spark.SparkProfileRow

/**
 * Spark ("小火花") row for [profile] on the user profile, rendered by the shared [SparkProfileRow].
 */
internal class SparkRowItem(private val graph: AppGraph, private val profile: Profile) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Only the profile id is passed, so no other profile field affects this row.
        SparkProfileRow(graph, profile.id)
    }
}
