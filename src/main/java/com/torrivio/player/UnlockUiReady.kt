package com.torrivio.player

/**
 * Forwards to the app-wide TorriVioApp.markUnlockUiReady; no state is kept here.
 */
private suspend fun unlockUiReady() { TorriVioApp.markUnlockUiReady() }
