/*
 * Jumps the pager to a page without animation, suspending until done.
 */
package com.torrivio.player

import androidx.compose.foundation.pager.PagerState

/** 分页器跳转到目标页。 */
suspend fun scrollToDestination(
    pagerState: PagerState,
    destIdx: Int,
) {
    pagerState.scrollToPage(destIdx)
}
