/*
 * Compares b.ts to a.ts, so ts 9 sorts before ts 5; equal timestamps return 0.
 */
package com.aldazo.proyectoorion.emergency

// Newest messages first
class MessageTsDescending : Comparator<MeshMessage> {
    override fun compare(a: MeshMessage, b: MeshMessage) = b.ts.compareTo(a.ts)
}
