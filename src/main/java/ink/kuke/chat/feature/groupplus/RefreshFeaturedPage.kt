/*
 * Reloads the featured list by delegating to loadFeaturedPage with clearBeforeLoad set.
 */
package ink.kuke.chat.feature.groupplus

import android.content.Context

import androidx.compose.runtime.MutableState

import ink.kuke.chat.core.data.CacheSlot

/**
 * Unlike the realtime-triggered reload, this call does not pass refresh, so loadFeaturedPage's
 * default for it applies.
 */
internal suspend fun refreshFeaturedPage(cache: CacheSlot<FeaturedSnapshot>, items: MutableState<List<FeaturedItem>>, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, loadingMore: MutableState<Boolean>, api: GroupPlusApi, conversationId: Long, total: MutableState<Int>, hasMore: MutableState<Boolean>, error: MutableState<String?>, context: Context, info: MutableState<PlusInfo?>) = loadFeaturedPage(cache, items, loading, refreshing, loadingMore, api, conversationId, total, hasMore, error, context, info, clearBeforeLoad = true)
