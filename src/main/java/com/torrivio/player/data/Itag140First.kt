/*
 * Orders audio streams so those with itag 140 come before all others.
 */
package com.torrivio.player.data

class Itag140First : Comparator<Aud> {
    override fun compare(a: Aud, b: Aud): Int {
        return compareValues(b.itag == 140, a.itag == 140)
    }
}
