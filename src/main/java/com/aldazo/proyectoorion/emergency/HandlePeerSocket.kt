/*
 * Gives package code one suspend entry point that hands an accepted peer socket straight to
 * MeshEmergency's handlePeer.
 */
package com.aldazo.proyectoorion.emergency

import java.net.Socket

internal suspend fun MeshEmergency.handlePeerSocket(c: Socket) {
    handlePeer(c)
}
