package com.aldazo.proyectoorion.vivo.essence

import java.util.Comparator

internal object extractSentencePatternsDescendingComparator : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        // Swapping a and b puts higher counts first; entries must hold Int values.
        val left = b as Map.Entry<*, *>
        val right = a as Map.Entry<*, *>
        return compareValues(left.value as Int, right.value as Int)
    }
}
