/*
 * Builds an import plan from a picked document tree, with the allowed file types derived from the
 * chosen media type.
 */
package com.torrivio.player

import android.net.Uri
import com.torrivio.player.data.ImportPlan
import com.torrivio.player.data.MediaRepository
import com.torrivio.player.data.MediaType

suspend fun planPickedFolder(
    repository: MediaRepository,
    tree: Uri,
    type: MediaType,
    fileOrigin: String?,
): ImportPlan = repository.planFromTree(tree, allowedTypes(type), fileOrigin, type)
