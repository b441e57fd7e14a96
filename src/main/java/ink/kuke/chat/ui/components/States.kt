/*
 * Provides shared placeholders for screens that are loading, have failed or have nothing to show.
 * These are a themed spinner, that spinner centred in a padded full-width box, and centred text
 * columns whose tap targets appear only when their callbacks are given.
 */
package ink.kuke.chat.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ink.kuke.chat.ui.theme.KcTheme

/** A small accent-coloured progress ring. */
@Composable
fun KcSpinner(modifier: Modifier = Modifier, size: Dp = 22.dp) {
    CircularProgressIndicator(modifier.size(size), color = KcTheme.colors.accent, strokeWidth = 2.dp)
}

/** A [KcSpinner] centred in the space it is given. */
@Composable
fun KcLoading(modifier: Modifier = Modifier) {
    // The box is full width with 32dp padding, so with the default 22dp spinner it is 86dp tall
    // and the spinner sits in its middle.
    Box(modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        KcSpinner()
    }
}

/** A failed load: the [message] and, when [onRetry] is given, a retry link under it. */
@Composable
fun ErrorState(message: String, onRetry: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    val colors = KcTheme.colors
    // spacedBy with CenterVertically keeps the 10dp gaps and centres the whole group when the
    // column gets more height than it needs.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
    ) {
        Text(message, color = colors.muted, textAlign = TextAlign.Center, style = KcTheme.type.secondary)
        if (onRetry != null) {
            // clickable comes before the 8dp padding, so the padding lies inside the tap area and
            // makes the target larger than the text.
            Text("重试", color = colors.accent, style = KcTheme.type.secondary, modifier = Modifier.clickable(onClick = onRetry).padding(8.dp))
        }
    }
}

/**
 * Nothing to show: a [title], an optional [message] under it, and an optional action link
 * ([actionLabel] runs [onAction]).
 */
@Composable
fun EmptyState(
    title: String,
    message: String? = null,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val colors = KcTheme.colors
    Column(
        modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
    ) {
        Text(title, color = colors.text, textAlign = TextAlign.Center, style = KcTheme.type.rowTitle)
        if (message != null) Text(message, color = colors.muted, textAlign = TextAlign.Center, style = KcTheme.type.secondary)
        // Both the label and the callback are required; either one alone shows no link.
        if (actionLabel != null && onAction != null) {
            // The 6dp top padding lies outside the tap area and adds to the column's 6dp gap. The
            // 8dp applied after clickable widens the target.
            Text(actionLabel, color = colors.accent, style = KcTheme.type.secondary, modifier = Modifier.padding(top = 6.dp).clickable(onClick = onAction).padding(8.dp))
        }
    }
}
