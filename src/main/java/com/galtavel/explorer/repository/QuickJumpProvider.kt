/*
 * A source of quick-jump items: its type and a suspending fetch.
 */
package com.galtavel.explorer.repository

import com.galtavel.explorer.model.QuickJumpItem
import com.galtavel.explorer.model.QuickJumpType

interface QuickJumpProvider {
    val type: QuickJumpType
    suspend fun getItems(): List<QuickJumpItem>
}
