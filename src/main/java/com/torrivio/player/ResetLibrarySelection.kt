/*
 * Stores the current tab's media type name and folder in settings, then leaves multi-select mode
 * with nothing selected.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torrivio.player.data.MediaType
import com.torrivio.player.data.SettingsStore

fun resetLibrarySelection(
    settings: SettingsStore,
    types: List<MediaType>,
    selectedTab: MutableIntState,
    currentFolderId: MutableState<String?>,
    selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
) {
    // An index outside types, such as 3 with two types, stores an empty string instead of
    // throwing.
    settings.lastTabType = types.getOrNull(selectedTab.intValue)?.name ?: ""
    settings.lastFolderId = currentFolderId.value
    selecting.value = false
    selectedIds.value = emptySet()
}
