/*
 * Renders one media viewer page, looking up its item and routing zoom and chrome-toggle callbacks
 * into shared state.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class MediaViewerPagerContent(
    private val items: List<ViewerItem>,
    private val pager: PagerState,
    private val zoomed: MutableState<Boolean>,
    private val chrome: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: PagerScope, page: Int) {
        // Out-of-range pages render nothing.
        val item = items.getOrNull(page) ?: return
        // Zoom reports from offscreen pages are ignored; only the current page updates the shared
        // flag.
        val onZoomChange = remember(page, pager) {
            { zoom: Boolean -> if (page == pager.currentPage) zoomed.value = zoom }
        }
        val onChromeToggle = remember { { chrome.value = !chrome.value } }
        ViewerPage(item, onZoomChange, onChromeToggle)
    }
}
