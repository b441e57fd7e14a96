package ink.kuke.chat.feature.contacts

import androidx.compose.runtime.Composable

// Empty-state note for the user list, both for recommendations and for search results.
@Composable
private fun EmptySearchNote(recommending: Boolean) {
    // When recommending, this says none are recommended; otherwise, no match found.
    SectionNote(
        if (recommending) "暂时没有推荐的用户" else "没有找到相关用户",
    )
}
