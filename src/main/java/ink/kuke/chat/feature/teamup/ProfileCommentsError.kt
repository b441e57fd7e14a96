/*
 * Shows the comments error in a 160dp-high box whose retry action calls the view model's load
 * again, and a null message becomes an empty string.
 */
package ink.kuke.chat.feature.teamup

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.feature.feed.ErrorBox

@Composable
internal fun ProfileCommentsError(vm: TeamupProfileViewModel) {
    ErrorBox(vm.commentsError ?: "", vm::load, Modifier.fillMaxWidth().height(160.dp))
}
