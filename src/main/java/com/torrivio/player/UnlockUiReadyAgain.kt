package com.torrivio.player

/**
 * Same forwarding call as unlockUiReady, straight to TorriVioApp.markUnlockUiReady.
 */
private suspend fun unlockUiReadyAgain() { TorriVioApp.markUnlockUiReady() }
