/*
 * Builds the quick-jump dropdown content, a single-choice dialog and a horizontal bar of item
 * chips. The menu has three headed sections. Each item first sets showMenu to false, then does one
 * of three things: calls the view model, raises one of the two dialog flags, or runs a caller
 * callback. The quick-jump filter lives in the view model and arrives as State. Source and
 * category are plain values changed only through the caller's callbacks. The bar collects
 * displayedItems from the same view model and hands each chip click to QuickJumpOpenAction.
 */
package com.galtavel.explorer.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import com.galtavel.explorer.model.FileCategory
import com.galtavel.explorer.model.FileItem
import com.galtavel.explorer.model.QuickJumpItem
import com.galtavel.explorer.model.QuickJumpType
import com.galtavel.explorer.viewmodel.QuickJumpViewModel

/**
 * The ColumnScope receiver means this must be called inside a column scope, such as a
 * DropdownMenu's content lambda.
 */
@Composable
internal fun ColumnScope.QuickJumpMenuContent(
    selectedFilter: State<QuickJumpType>,
    selectedSource: String?,
    selectedCategory: FileCategory,
    viewModel: QuickJumpViewModel,
    showMenu: MutableState<Boolean>,
    showAppFilterDialog: MutableState<Boolean>,
    showTypeFilterDialog: MutableState<Boolean>,
    onBrowseFolders: () -> Unit,
    onToggleSelectMode: () -> Unit,
    onNewFolder: () -> Unit,
    onSelectSource: (String?) -> Unit,
    onSelectCategory: (FileCategory) -> Unit
) {
    Text(
        text = "QUICK JUMP VIEW",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
    )
    // One item per QuickJumpType entry, in declaration order; only the entry equal to the current
    // state gets bold text and a check mark.
    QuickJumpType.entries.forEach { filter ->
        val isActive = filter == selectedFilter.value
        DropdownMenuItem(
            text = { QuickJumpFilterText(filter, isActive) },
            onClick = { showMenu.value = false; viewModel.setFilter(filter) },
            leadingIcon = null,
            trailingIcon = { QuickJumpSelectedIcon(isActive) }
        )
    }
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    Text(
        text = "FILTER DOWNLOADS",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
    )
    // Does not choose a source inline; it only raises showAppFilterDialog, so this composable
    // draws no dialog itself.
    DropdownMenuItem(
        text = { QuickJumpSourceText(selectedSource) },
        onClick = { showMenu.value = false; showAppFilterDialog.value = true },
        leadingIcon = { Icon(Icons.Default.Apps, contentDescription = "App", tint = MaterialTheme.colorScheme.primary) },
        trailingIcon = null
    )
    // Works the same way as the app item, but raises showTypeFilterDialog.
    DropdownMenuItem(
        text = { QuickJumpCategoryText(selectedCategory) },
        onClick = { showMenu.value = false; showTypeFilterDialog.value = true },
        leadingIcon = { Icon(Icons.Default.FilterList, contentDescription = "Type", tint = MaterialTheme.colorScheme.primary) },
        trailingIcon = null
    )
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    Text(
        text = "FOLDERS & ACTIONS",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
    )
    // This and the next two items close the menu, then hand the action entirely to the caller.
    DropdownMenuItem(
        text = { Text("Browse Folders") },
        onClick = { showMenu.value = false; onBrowseFolders() },
        leadingIcon = { Icon(Icons.Default.Folder, contentDescription = "Folders", tint = MaterialTheme.colorScheme.primary) },
        trailingIcon = null
    )
    DropdownMenuItem(
        text = { Text("Select Mode") },
        onClick = { showMenu.value = false; onToggleSelectMode() },
        leadingIcon = { Icon(Icons.Default.Checklist, contentDescription = "Select", tint = MaterialTheme.colorScheme.primary) },
        trailingIcon = null
    )
    DropdownMenuItem(
        text = { Text("New Folder") },
        onClick = { showMenu.value = false; onNewFolder() },
        leadingIcon = { Icon(Icons.Default.CreateNewFolder, contentDescription = "New folder", tint = MaterialTheme.colorScheme.primary) },
        trailingIcon = null
    )
    // True when any of the three differs from its default; for example, filter ALL, source "x" and
    // category ALL gives true because of the source.
    val hasAnyFilter = selectedFilter.value != QuickJumpType.ALL ||
            selectedSource != null || selectedCategory != FileCategory.ALL
    if (hasAnyFilter) {
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        // Resets the filter through the view model and the other two through callbacks, using the
        // same defaults hasAnyFilter tests. Once the caller applies them, this item drops out on
        // the next recomposition.
        DropdownMenuItem(
            text = { Text("Clear All Filters", color = MaterialTheme.colorScheme.error) },
            onClick = {
                showMenu.value = false
                viewModel.setFilter(QuickJumpType.ALL)
                onSelectSource(null)
                onSelectCategory(FileCategory.ALL)
            },
            leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = "Reset", tint = MaterialTheme.colorScheme.error) },
            trailingIcon = null
        )
    }
}

/**
 * Only the title's weight changes between the active and inactive entries.
 */
@Composable
internal fun QuickJumpFilterText(filter: QuickJumpType, isActive: Boolean) {
    Text(filter.title, fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal)
}

@Composable
internal fun QuickJumpSelectedIcon(isActive: Boolean) {
    // Draws nothing when inactive, leaving the trailing slot empty.
    if (isActive) Icon(Icons.Default.Check, contentDescription = "Selected", tint = MaterialTheme.colorScheme.primary)
}

@Composable
internal fun QuickJumpSourceText(selectedSource: String?) {
    // A null source is shown as "App: All".
    Text("App: ${selectedSource ?: "All"}")
}

@Composable
internal fun QuickJumpCategoryText(selectedCategory: FileCategory) {
    // Shows the category's label property rather than its enum name.
    Text("Type: ${selectedCategory.label}")
}

/** The app filter of the downloads: one entry per source name, "All" clears it. */
@Composable
internal fun QuickJumpChoiceDialog(title: String, choices: List<String>, selected: String, onChoose: (String) -> Unit, onDismiss: () -> Unit) {
    // Picking a choice calls onChoose and then onDismiss, so any pick closes the dialog, while
    // Close only dismisses. The selected choice is matched by string equality; if none matches, no
    // radio button is on, and an empty list gives an empty column.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                choices.forEach { choice ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onChoose(choice); onDismiss() }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The radio button repeats the row's action, so tapping either one behaves
                        // the same.
                        RadioButton(selected = choice == selected, onClick = { onChoose(choice); onDismiss() })
                        Text(choice)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}

/** The quick-jump items of the chosen type; a file opens through onOpenFile, a link in the browser. */
@Composable
internal fun QuickJumpBar(viewModel: QuickJumpViewModel, onOpenFile: (FileItem) -> Unit) {
    // The bar recomposes whenever displayedItems emits a new list.
    val items by viewModel.displayedItems.collectAsState()
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Keying by id keeps each chip tied to its item when the list changes; ids must be
        // distinct, because LazyRow rejects repeated keys.
        items(items, key = { it.id }) { item ->
            AssistChip(
                onClick = QuickJumpOpenAction(viewModel, item, onOpenFile),
                label = { Text(item.title, maxLines = 1) },
                leadingIcon = {
                    Icon(if (item is QuickJumpItem.Url) Icons.Default.Link else Icons.Default.InsertDriveFile, contentDescription = null)
                }
            )
        }
    }
}
