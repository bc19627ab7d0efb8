package com.aldazo.proyectoorion.emergency

import android.app.Service
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class MeshEmergencyTest {
    private val started = mutableListOf<MeshEmergency>()
    private fun node(name: String) = mesh(name).also { started += it }

    @Before fun setUp() = resetEmergency()
    @After fun tearDown() { started.forEach { it.deactivate() }; resetEmergency() }

    @Test
    fun serviceStartsAndStopsTheMeshAndPersistsTheFlag() {
        EmergencyService.start(app)
        val controller = runStartedService()
        val service = controller.get()
        assertTrue(EmergencyService.isRunning)
        assertTrue(EmergencyService.shouldBeActive(app))
        assertTrue(MeshEmergency.getInstance(app)._isActive.value)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Desactivar", notification.actions.single().title)

        // The notification's "Desactivar" action stops everything and clears the flag
        app.startService(shadowOf(notification.actions.single().actionIntent).savedIntent)
        runStartedService(controller)
        assertFalse(EmergencyService.isRunning)
        assertFalse(EmergencyService.shouldBeActive(app))
        assertFalse(MeshEmergency.getInstance(app)._isActive.value)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Sticky restart without an action: the persisted flag decides
        EmergencyService.setActiveState(app, true)
        val restarted = Robolectric.buildService(EmergencyService::class.java).create()
        assertEquals(Service.START_STICKY, restarted.get().onStartCommand(null, 0, 1))
        assertTrue(EmergencyService.isRunning)
        app.startService(android.content.Intent(app, EmergencyService::class.java).setAction(EmergencyService.ACTION_STOP))
        runStartedService(restarted)
        assertFalse(EmergencyService.isRunning)

        // Destroyed by the system while on: the mesh goes with it, and the next start is in the foreground again
        val start = android.content.Intent(app, EmergencyService::class.java).setAction(EmergencyService.ACTION_START)
        Robolectric.buildService(EmergencyService::class.java, start).create().startCommand(0, 1).destroy()
        assertFalse(EmergencyService.isRunning)
        assertFalse(MeshEmergency.getInstance(app)._isActive.value)
        val again = Robolectric.buildService(EmergencyService::class.java, start).create().startCommand(0, 1)
        assertEquals("Desactivar", shadowOf(again.get()).lastForegroundNotification.actions.single().title)
        assertTrue(MeshEmergency.getInstance(app)._isActive.value)
        again.destroy()
    }

    @Test
    fun messagesAreDedupedRelayedWhileTtlAllowsAndPrivateOnesStayUnreadable() {
        val b = node("b")
        val c = node("c")
        runBlocking { c.connectTcp("127.0.0.1", "b", b.port) }
        await("c joined b") { b.peerCount.value == 1 && c.peerCount.value == 1 }

        // A second connection from c (both dialling at once) is closed without touching the live session
        Socket("127.0.0.1", b.port).use { s ->
            PrintWriter(s.getOutputStream(), true).println(JSONObject().put("id", c.myId).put("n", c.myName).toString())
            val input = BufferedReader(InputStreamReader(s.getInputStream()))
            assertEquals(b.myId, JSONObject(input.readLine()).getString("id"))
            assertNull(input.readLine())
        }
        Thread.sleep(300)
        assertEquals(1, b.peerCount.value)
        assertTrue(b.peerLastSeen.containsKey(c.myId))

        // A raw peer talking the wire protocol to b
        Socket("127.0.0.1", b.port).use { s ->
            val out = PrintWriter(s.getOutputStream(), true)
            val input = BufferedReader(InputStreamReader(s.getInputStream()))
            out.println(JSONObject().put("id", "raw").put("n", "Raw").toString())
            assertEquals(b.myId, JSONObject(input.readLine()).getString("id"))
            fun msg(id: String, ttl: Int, to: String? = null) = JSONObject().put("t", "msg").put("id", id).put("from", "raw")
                .put("fn", "Raw").put("to", to).put("text", "t-$id").put("enc", to != null).put("ts", id.hashCode().toLong() and 0xffff)
                .put("ttl", ttl).put("hops", 0).toString()
            out.println(msg("m1", 2))
            out.println(msg("m1", 2))
            out.println(msg("m2", 1))
            out.println(msg("p1", 2, to = c.myId))
            out.println(msg("m3", 2))
            await("m3 relayed to c") { c.messages.value.any { it.id == "m3" } }
        }
        assertEquals(1, b.messages.value.count { it.id == "m1" })
        assertTrue(b.messages.value.any { it.id == "m2" })
        val relayed = c.messages.value.single { it.id == "m1" }
        assertEquals(1, relayed.ttl)
        assertEquals(1, relayed.hops)
        assertFalse(c.messages.value.any { it.id == "m2" })
        // Not a real cipher text for c, and not for b at all: neither lists it
        assertFalse(b.messages.value.any { it.id == "p1" } || c.messages.value.any { it.id == "p1" })
        assertEquals(c.messages.value.sortedByDescending { it.ts }, c.messages.value)
    }

    @Test
    fun encryptionRoundTripOnlyForTheRecipientAndKeysPersist() {
        val a = MeshEmergency(app, freePort(), "mesh_a")
        val b = MeshEmergency(app, freePort(), "mesh_b")
        val c = MeshEmergency(app, freePort(), "mesh_c")
        val p1 = a.encrypt("¿Dónde estás?", b.publicKey)
        val p2 = a.encrypt("¿Dónde estás?", b.publicKey)
        assertNotEquals(p1.iv, p2.iv)
        assertNotEquals(p1.data, p2.data)
        assertEquals(a.publicKey, p1.senderKey)
        assertEquals("¿Dónde estás?", b.decrypt(p1))
        assertNull(c.decrypt(p1))
        assertNull(b.decrypt(p1.copy(data = p2.data)))

        val bAgain = MeshEmergency(app, freePort(), "mesh_b")
        assertEquals(b.myId, bAgain.myId)
        assertEquals("¿Dónde estás?", bAgain.decrypt(p1))
    }
}
