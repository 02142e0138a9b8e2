package com.torrivio.player

/**
 * Forwards to TorriVioApp.finishPlayback; this wrapper holds no state of its own.
 */
private suspend fun finishPlayback() { TorriVioApp.finishPlayback() }
