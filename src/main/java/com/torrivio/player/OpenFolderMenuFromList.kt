/*
 * From a list row, stores the folder in pendingFolder, replacing any folder stored before.
 */
package com.torrivio.player

import androidx.compose.runtime.MutableState
import com.torrivio.player.data.MediaFolder

private class OpenFolderMenuFromList(val folder: MediaFolder, val pendingFolder: MutableState<MediaFolder?>): () -> Unit {
    override fun invoke() {
        pendingFolder.value = folder
    }
}
