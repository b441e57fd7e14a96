/*
 * Binds a text field to the shared title string; an edit is written back only within the length
 * limit, otherwise the previous text stays shown.
 */
package ink.kuke.chat.feature.user

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ink.kuke.chat.feature.contacts.KcTextField

@Composable
internal fun UserCardSheetTitleField(
    titleText: MutableState<String>
) {
    KcTextField(
        titleText.value,
        {
            // Titles are limited to 12 characters; longer input is ignored
            if (it.length <= 12) {
                titleText.value = it
            }
        },
        "留空清除头衔",
        icon = null
    )
}
