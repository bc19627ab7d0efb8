package com.aldazo.proyectoorion.vivo.essence

import java.util.Comparator

/**
 * Orders entries by count, highest first; equal counts compare as 0.
 */
internal object CountDescendingComparator : Comparator<Map.Entry<String, Int>> {
    override fun compare(a: Map.Entry<String, Int>, b: Map.Entry<String, Int>): Int {
        // Arguments are swapped so that larger Int values sort first.
        return compareValues(b.value, a.value)
    }
}
