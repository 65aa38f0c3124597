/*
 * Runs the relay tunnel as a foreground VpnService. A Tunnel thread connects to the relay host,
 * sends the device token, and then multiplexes streams over that one connection. Incoming frames
 * open a stream (type 2), carry its data (3), close it (4) or hold a control code (0). Each opened
 * Stream connects to its target on its own thread and sends what it reads back as DATA frames;
 * frame's lock keeps those writes from interleaving. The companion keeps one current Tunnel, which
 * each start command replaces and onDestroy halts. Sockets go through protect, which exempts them
 * from this service's VPN.
 */
package com.cyvora.seller

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** Writes [u32 length][u8 type][payload] to the relay in one synchronized write. */
private fun frame(o: OutputStream, type: Int, p: ByteArray) = synchronized(o) {
    // The length counts the type byte and payload but not itself: an 8-byte payload is written as
    // 13 bytes with length 9.
    o.write(ByteBuffer.allocate(5 + p.size).putInt(1 + p.size).put(type.toByte()).put(p).array())
}
/**
 * Four bytes, big-endian, ByteBuffer's default order.
 */
private fun sid(id: Int) = ByteBuffer.allocate(4).putInt(id).array()

/** Foreground service keeping the relay tunnel; buyers' streams leave through this phone. */
class RelayVpnService : VpnService() {
    companion object {
        private const val TAG = "RelayVpn"
        @Volatile private var current: Tunnel? = null
        fun isRunning(): Boolean = current?.isAlive == true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("relay", "Relay", NotificationManager.IMPORTANCE_LOW))
        startForeground(1, Notification.Builder(this, "relay")
            .setSmallIcon(R.mipmap.ic_launcher).setContentTitle("Relay tunnel").build())
        // The old tunnel is halted before its replacement starts, so at most one relay connection
        // is kept.
        current?.halt()
        // A sticky restart brings no intent; the stored settings stand in for it.
        current = Tunnel(intent ?: TunnelConfig.buildIntent(this)).also { it.start() }
        // A sticky restart calls this again with a null intent, which is handled above.
        return START_STICKY
    }

    override fun onDestroy() {
        current?.halt()
        current = null
        super.onDestroy()
    }

    private class Stream(val relay: OutputStream) {
        /**
         * Created unconnected so that open can protect and bind it to a network before connecting.
         */
        val s = Socket()
        // DATA sent before the connect is done waits here.
        var out: OutputStream = ByteArrayOutputStream()

        /**
         * Drops the 4-byte stream id; the lock is shared with connected, so no bytes arrive
         * between flushing the buffer and switching to the socket.
         */
        fun write(p: ByteArray) = synchronized(this) { out.write(p, 4, p.size - 4) }
        fun connected() = synchronized(this) {
            (out as ByteArrayOutputStream).writeTo(s.getOutputStream())
            out = s.getOutputStream()
        }
        fun close() { runCatching { s.close() } }
    }

    private inner class Tunnel(val intent: Intent) : Thread("relay-tunnel") {
        @Volatile private var stopped = false
        @Volatile private var relay: Socket? = null
        private val streams = ConcurrentHashMap<Int, Stream>()

        override fun run() {
            while (!stopped) {
                // An exception counts as a session that did not ask to reconnect.
                val again = try { session() } catch (e: Exception) { Log.w(TAG, "relay lost: $e"); false }
                closeAll()
                // Stops when halted, or when the session ended without a restart request and the
                // tunnel is no longer desired.
                if (stopped || !again && !TunnelConfig.isDesired(this@RelayVpnService)) break
                // A RESTART_IP reconnect comes at once; any other loss waits 3 s, which halt's
                // interrupt cuts short.
                if (!again) try { sleep(3000) } catch (_: InterruptedException) {}
            }
            // Ending on its own, rather than through halt, stops the service.
            if (!stopped) stopSelf()
        }

        /** One relay connection; true when RESTART_IP asks to connect again. */
        private fun session(): Boolean {
            // Published before connecting so halt can close it mid-connect; stopped is checked
            // afterwards to catch a halt that came first.
            val s = Socket().also { relay = it }
            if (stopped) return false
            protect(s)
            s.connect(InetSocketAddress(intent.getStringExtra("host"), intent.getIntExtra("port", 9443)), 15_000)
            val o = s.getOutputStream()
            frame(o, 1, intent.getStringExtra("token").orEmpty().toByteArray())
            val parser = FrameParser()
            val buf = ByteArray(16384)
            while (true) {
                val n = s.getInputStream().read(buf)
                if (n < 0) return false
                // buf is reused, so each read is copied; the parser returns however many frames
                // are complete so far.
                for ((t, p) in parser.append(buf.copyOf(n))) {
                    // Frames shorter than four bytes get id 0.
                    val id = if (p.size >= 4) ByteBuffer.wrap(p).int else 0
                    when (t.toInt()) {
                        0 -> if (p.firstOrNull() == TunnelControlCode.RESTART_IP) {
                            // Returning true makes run reconnect without the 3 s pause; in manual
                            // mode the session continues.
                            if (intent.getStringExtra("ip_reset_mode") == "auto") return true
                            Log.i(TAG, "RESTART_IP ignored: ip_reset_mode is manual")
                        }
                        // Connects off this thread, so a slow connect holds up no other stream.
                        2 -> Stream(o).let { st -> streams[id] = st; thread { open(id, st, String(p, 4, p.size - 4)) } }
                        3 -> streams[id]?.let { runCatching { it.write(p) } }
                        // Removing first makes open's conditional remove fail, so a close from the
                        // relay is not echoed back.
                        4 -> streams.remove(id)?.close()
                    }
                }
            }
        }

        private fun open(id: Int, st: Stream, target: String) {
            try {
                protect(st.s)
                // On the chosen interface's network where there is one, else on the default one.
                val t = mapOf("cellular" to NetworkCapabilities.TRANSPORT_CELLULAR,
                    "wifi" to NetworkCapabilities.TRANSPORT_WIFI)[intent.getStringExtra("interface")]
                val cm = getSystemService(ConnectivityManager::class.java)
                cm?.allNetworks?.find { t != null && cm.getNetworkCapabilities(it)?.hasTransport(t) == true }
                    ?.bindSocket(st.s)
                st.s.connect(InetSocketAddress(target.substringBeforeLast(':'),
                    target.substringAfterLast(':').toInt()), 15_000)
                st.connected()
                val buf = ByteArray(16384)
                while (true) {
                    val n = st.s.getInputStream().read(buf)
                    if (n < 0) break
                    frame(st.relay, 3, sid(id) + buf.copyOf(n))
                }
            } catch (e: Exception) {
                Log.d(TAG, "stream $id: $e")
            }
            // CLOSE goes back unless the relay closed the stream itself.
            if (streams.remove(id, st)) runCatching { frame(st.relay, 4, sid(id)) }
            st.close()
        }

        private fun closeAll() {
            runCatching { relay?.close() }
            streams.values.forEach { it.close() }
            // Stream threads then find their entry gone and send no CLOSE.
            streams.clear()
        }

        fun halt() {
            // Set first so that run leaves its loop without calling stopSelf.
            stopped = true
            interrupt()
            closeAll()
        }
    }
}
