package com.aldazo.proyectoorion.vivo.essence

import java.util.Comparator

internal object extractPatternsDescendingComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // Arguments are swapped so that larger Int values sort first; non-entry or non-Int values
        // throw.
        val left = b as Map.Entry<*, *>
        val right = a as Map.Entry<*, *>
        return compareValues(left.value as Int, right.value as Int)
    }
}
