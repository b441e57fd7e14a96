/*
 * Shows one pager page as a full-size image. The page index picks a URL, which is resolved through
 * Endpoints.absolute, loaded by Coil and scaled to fit without cropping.
 */
package ink.kuke.chat.feature.feed

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

import ink.kuke.chat.core.net.Endpoints

/** One image page inside the image viewer's HorizontalPager. */
private class ImageViewerPage(private val urls: List<String>) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // urls[page] throws if page falls outside the list's range.
        AsyncImage(
            model = Endpoints.absolute(urls[page]),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
