/*
 * Gives the job tests a wait for a matching node that fails with every text then on screen instead
 * of a bare timeout, so a failure shows where the app stood.
 */
package ink.kuke.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule

/** Waits for [m]; on a timeout the texts on screen go with the failure. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitShowing(m: SemanticsMatcher, ms: Long) = try {
    waitUntilAtLeastOneExists(m, ms)
} catch (e: ComposeTimeoutException) {
    // An empty substring matches every node that has text; false lets the fetch return an empty
    // list rather than throw when no compose root is shown.
    val shown = onAllNodes(hasText("", substring = true)).fetchSemanticsNodes(false)
        .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
    throw AssertionError("${e.message}; on screen: ${shown.joinToString(" | ")}")
}
