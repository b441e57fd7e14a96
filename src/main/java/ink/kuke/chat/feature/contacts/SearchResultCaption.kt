/*
 * Renders a muted caption above search results that quotes the current keyword.
 */
package ink.kuke.chat.feature.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ink.kuke.chat.ui.theme.KcColors
import ink.kuke.chat.ui.theme.KcType

/**
 * Reading keyword.value here makes the caption recompose whenever the keyword changes; padding is
 * 16dp horizontal and 8dp vertical.
 */
@Composable
internal fun LazyItemScope.SearchResultCaption(keyword: MutableState<String>, type: KcType, colors: KcColors) { Text(
        "“${keyword.value}” 的搜索结果",
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        colors.muted,
        style = type.caption,
      ) }
