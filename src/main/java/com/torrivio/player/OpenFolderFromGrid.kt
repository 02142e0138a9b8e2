/*
 * Opens a folder from a grid cell by writing its id into the shared currentFolderId state.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableState
import com.torrivio.player.data.MediaFolder

private class OpenFolderFromGrid(
    val folder: MediaFolder,
    val currentFolderId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        currentFolderId.value = folder.id
    }
}
