/*
 * Holds the quick-jump list state. It combines the repository's item flow with a user-chosen
 * filter into a capped list, shared eagerly in the given scope so it always has a current value.
 * setFilter re-derives displayedItems; refresh reloads through the repository inside the scope and
 * raises isLoading while it runs. Usage-access checks and item opening are passed straight to the
 * repository.
 */
package com.galtavel.explorer.viewmodel

import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.QuickJumpItem
import com.galtavel.explorer.model.QuickJumpType
import com.galtavel.explorer.repository.QuickJumpRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 快速跳转 ViewModel — UI 状态管理
 *
 * 条目来源由 [QuickJumpRepository] 提供，这里只负责筛选、截断与加载状态。
 */
class QuickJumpViewModel(
    val repository: QuickJumpRepository,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
) {
    // ==================== UI 筛选状态 ====================

    private val _selectedFilter = MutableStateFlow(QuickJumpType.ALL)
    val selectedFilter: StateFlow<QuickJumpType> = _selectedFilter.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val allItems: StateFlow<List<QuickJumpItem>> = repository.items

    companion object {
        /** 最大展示数量（所有类型共享上限） */
        const val MAX_DISPLAYED_ITEMS = 30
    }

    /**
     * 按当前筛选条件过滤 + 截断显示，最多 MAX_DISPLAYED_ITEMS 项
     * - ALL: 有 URL 且有应用或文件时，按 File > App > URL 轮流交错取; 否则按原顺序截断
     * - 单类型: 仅显示该类型内容
     */
    val displayedItems: StateFlow<List<QuickJumpItem>> = combine(allItems, selectedFilter) { items, filter ->
        when (filter) {
            QuickJumpType.ALL -> {
                val apps = items.filterIsInstance<QuickJumpItem.App>()
                val files = items.filterIsInstance<QuickJumpItem.File>()
                val urls = items.filterIsInstance<QuickJumpItem.Url>()
                // Items are interleaved only when URLs exist alongside apps or files; otherwise
                // repository order is kept. Example: 20 files, 5 apps and 10 URLs give file, app,
                // URL rounds for indices 0–4 (15 items), then file, URL pairs. Index 12 adds only
                // its file, reaching 30: 13 files, 5 apps, 12 URLs.
                if (urls.isNotEmpty() && (apps.isNotEmpty() || files.isNotEmpty())) {
                    val mixed = mutableListOf<QuickJumpItem>()
                    val maxLen = maxOf(files.size, apps.size, urls.size)
                    for (i in 0 until maxLen) {
                        // Each add checks the cap, so a round can stop partway through.
                        if (i < files.size && mixed.size < MAX_DISPLAYED_ITEMS) mixed.add(files[i])
                        if (i < apps.size && mixed.size < MAX_DISPLAYED_ITEMS) mixed.add(apps[i])
                        if (i < urls.size && mixed.size < MAX_DISPLAYED_ITEMS) mixed.add(urls[i])
                        if (mixed.size >= MAX_DISPLAYED_ITEMS) break
                    }
                    mixed
                } else {
                    // With apps and files but no URLs, or with a single type, this is simply the
                    // first 30 items in repository order.
                    items.take(MAX_DISPLAYED_ITEMS)
                }
            }
            QuickJumpType.APPS -> items.filterIsInstance<QuickJumpItem.App>().take(MAX_DISPLAYED_ITEMS)
            QuickJumpType.FILES -> items.filterIsInstance<QuickJumpItem.File>().take(MAX_DISPLAYED_ITEMS)
            QuickJumpType.URLS -> items.filterIsInstance<QuickJumpItem.Url>().take(MAX_DISPLAYED_ITEMS)
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // ==================== 主要方法 ====================

    val hasUsageAccess: Boolean
        get() = repository.launcher.hasUsageAccess()

    /**
     * StateFlow ignores an equal value, so re-selecting the current filter does not recompute the
     * list.
     */
    fun setFilter(filter: QuickJumpType) {
        _selectedFilter.value = filter
    }

    fun requestUsageAccess() {
        repository.launcher.requestUsageAccess()
    }

    fun refresh() {
        scope.launch {
            _isLoading.value = true
            try {
                repository.refresh()
            } finally {
                // The finally block clears the flag even when repository.refresh throws.
                _isLoading.value = false
            }
        }
    }

    fun openItem(item: QuickJumpItem, onOpenFile: (FileItem) -> Unit) {
        repository.openItem(item, onOpenFile)
    }
}
