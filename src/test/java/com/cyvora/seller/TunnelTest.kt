/*
 * Exercises RelayVpnService end to end against the tunnel listener and buyer proxy that
 * RelayStandIn serves. It also checks RelayWatchdogReceiver and FrameParser on their own. Building
 * ctx starts RelayStandIn before any test body runs. svc keeps the controller of the last tunnel
 * started, so tearDown can destroy it and clear the desired flag;
 * restartIpReconnectsOnlyInAutoMode also calls tearDown between its two rounds.
 */
package com.cyvora.seller

import android.app.AlarmManager
import android.content.Intent
import java.io.DataInputStream
import java.net.*
import java.nio.ByteBuffer
import java.util.Base64
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val ctx = RuntimeEnvironment.getApplication().also { RelayStandIn.start() }
    private var svc: ServiceController<RelayVpnService>? = null
    /**
     * Delegates to TestUtil's startTunnel, remembers the service for tearDown and returns the
     * Device.
     */
    private fun startTunnel(mode: String = "auto") = startTunnel(ctx, mode).also { svc = it.second }.first

    @After fun tearDown() {
        svc?.destroy()
        TunnelConfig.setDesired(ctx, false)
    }

    @Test fun buyerTrafficGoesThroughTheTunnel() {
        val d = startTunnel()
        // Echo server on a free loopback port with a backlog of 5; its daemon thread serves one
        // connection, copying every byte back until the client closes.
        val echo = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        // A one-day account bound to the device, so the proxy accepts its credentials and routes
        // through that device's tunnel.
        post("admin/account", """{"username":"b${d.id}","password":"pw","device_id":"${d.id}","plan_days":1,"price":1}""")
        Socket("127.0.0.1", 8888).use { s ->
            s.soTimeout = 10_000
            val auth = Base64.getEncoder().encodeToString("b${d.id}:pw".toByteArray())
            s.getOutputStream().write("CONNECT 127.0.0.1:${echo.localPort} HTTP/1.1\r\nProxy-Authorization: Basic $auth\r\n\r\n".toByteArray())
            val input = DataInputStream(s.getInputStream())
            var head = ""
            // Reads one byte at a time so that none of the echoed payload is taken into the
            // header.
            while (!head.endsWith("\r\n\r\n")) head += input.readByte().toInt().toChar()
            assertTrue(head, head.startsWith("HTTP/1.1 200"))
            // 50,000 bytes of 0 to 255 repeating, more than three of the proxy's 16,384-byte
            // reads, so the data crosses the tunnel in several DATA frames.
            val sent = ByteArray(50_000) { it.toByte() }
            s.getOutputStream().write(sent)
            // readFully waits for all 50,000 bytes, so a lost, reordered or duplicated chunk fails
            // either the comparison or the timeout.
            assertArrayEquals(sent, ByteArray(sent.size).also { input.readFully(it) })
        }
        echo.close()
    }

    @Test fun restartIpReconnectsOnlyInAutoMode() {
        for (mode in listOf("auto", "manual")) {
            val d = startTunnel(mode)
            // Compared by identity, because a reconnect creates a new Tunnel object on the server
            // side.
            val before = d.tunnel
            post("api/device/rotate_ip", """{"device_id":"${d.id}"}""")
            if (mode == "auto") waitUntil { d.tunnel.let { it != null && it !== before } }
            else Thread.sleep(1500).also { assertSame(before, d.tunnel) }
            // Stops this round's service and clears the desired flag before the next mode
            // registers a fresh device.
            tearDown()
        }
    }

    @Test fun watchdogStartsWantedDeadTunnelAndStopsWhenUnwanted() {
        val tick = Intent("com.cyvora.seller.WATCHDOG_TICK").setClass(ctx, RelayWatchdogReceiver::class.java)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        TunnelConfig.setDesired(ctx, true)
        // Called directly with an explicit intent, so no broadcast delivery is involved.
        RelayWatchdogReceiver().onReceive(ctx, tick)
        assertEquals(RelayVpnService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
        assertNotNull(alarms.peekNextScheduledAlarm())
        TunnelConfig.setDesired(ctx, false)
        RelayWatchdogReceiver().onReceive(ctx, tick)
        // nextStartedService removes what it returns, so null here means the second tick started
        // nothing new.
        assertNull(shadowOf(ctx).nextStartedService)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test fun frameParserJoinsSplitsSeparatesFramesAndResetsOnBadLength() {
        // Builds a frame from a 4-byte big-endian length that counts the type byte and payload,
        // then the type, then the payload; for example, f(3, 1, 2, 3) is 00 00 00 04 03 01 02 03.
        fun f(type: Int, vararg p: Byte) = ByteBuffer.allocate(5 + p.size).putInt(1 + p.size).put(type.toByte()).put(p).array()
        val parser = FrameParser()
        val a = f(3, 1, 2, 3)
        // Only 3 of the 8 bytes, not even a whole length field, so no frame comes out yet.
        assertTrue(parser.append(a.copyOf(3)).isEmpty())
        val one = parser.append(a.copyOfRange(3, a.size)).single()
        assertEquals(3, one.first.toInt())
        assertArrayEquals(byteArrayOf(1, 2, 3), one.second)
        // Three frames in one buffer, the last with an empty payload and a length of 1.
        val two = parser.append(f(0, 1) + f(4, 9) + f(1))
        assertEquals(listOf(0, 4, 1), two.map { it.first.toInt() })
        assertArrayEquals(byteArrayOf(9), two[1].second)
        // A length of 0x7f000000, that is 2,130,706,432, counts as bad: nothing comes out, and the
        // next frame then parses alone, so the leftover bytes were dropped.
        assertTrue(parser.append(byteArrayOf(0x7f, 0, 0, 0, 1, 2)).isEmpty())
        assertEquals(2, parser.append(f(2, 7)).single().first.toInt())
    }
}
