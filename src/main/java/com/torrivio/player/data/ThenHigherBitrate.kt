/*
 * Wraps another audio comparator and breaks its ties by putting higher bitrates first.
 */
package com.torrivio.player.data

class ThenHigherBitrate(
    private val previous: Comparator<Aud>,
) : Comparator<Aud> {
    override fun compare(a: Aud, b: Aud): Int {
        val prev = previous.compare(a, b)
        if (prev != 0) return prev
        return compareValues(b.br, a.br)
    }
}
