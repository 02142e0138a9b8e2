/*
 * Enumerates media categories; isAudioItem treats MUSIC and some NOVEL entries as audio.
 */
package com.torrivio.player.data

enum class MediaType { VIDEO, MUSIC, IMAGE, NOVEL, DOUYIN, PARSE }
