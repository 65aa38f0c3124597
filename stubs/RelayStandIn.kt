// Stand-in for the relay server: its JSON API, tunnel listener and buyers' proxy, state in memory.
package stubs

import com.cyvora.seller.FrameParser
import com.cyvora.seller.TunnelControlCode
import com.google.gson.*
import com.sun.net.httpserver.*
import java.io.*
import java.net.*
import java.nio.ByteBuffer
import java.util.*
import java.util.concurrent.*
import java.util.concurrent.atomic.*
import kotlin.concurrent.thread
import kotlin.math.roundToInt

private val gson = GsonBuilder().serializeNulls().create()
private val streamIds = AtomicInteger()
private fun now() = System.currentTimeMillis()
private fun newId() = UUID.randomUUID().toString().replace("-", "").take(16)
private fun r2(x: Double) = Math.round(x * 100) / 100.0
private fun sid(id: Int) = ByteBuffer.allocate(4).putInt(id).array()
private fun daemon(f: () -> Unit) = thread(isDaemon = true, block = f)
private fun JsonObject.s(k: String) = get(k)?.takeUnless { it.isJsonNull }?.asString
private fun JsonObject.d(k: String) = s(k)?.toDoubleOrNull()

class Fail(val code: Int, msg: String) : Exception(msg)

/** [fields]: the JSON keys register sent (name, country, net, carrier, iface, prices, mode...). */
class Device(val id: String, val token: String) {
    val fields = JsonObject()
    @Volatile var forSale = false
    @Volatile var tunnel: Tunnel? = null
    @Volatile var ip: String? = null
    @Volatile var traffic = 0L
    fun count(n: Int) = synchronized(this) { traffic += n }
}

/** One device connection; [streams]: stream id -> sink of DATA (null = CLOSE). */
class Tunnel(val device: Device, val socket: Socket) {
    private val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
    val streams = ConcurrentHashMap<Int, (ByteArray?) -> Unit>()

    fun send(type: Int, payload: ByteArray) = synchronized(this) {
        try { out.writeInt(payload.size + 1); out.write(type); out.write(payload); out.flush() }
        catch (e: IOException) { socket.close() }
    }
    fun open(target: String, sink: (ByteArray?) -> Unit) = streamIds.incrementAndGet().also {
        streams[it] = sink; send(2, sid(it) + target.toByteArray())
    }
    fun data(id: Int, b: ByteArray) { device.count(b.size); send(3, sid(id) + b) }
    fun close(id: Int) { if (streams.remove(id) != null) send(4, sid(id)) }
}

class Account(
    val username: String, val password: String, @Volatile var deviceId: String?, val originDeviceId: String,
    val planDays: Int?, val planGb: Double?, val quotaBytes: Long?, val price: Double,
    @Volatile var balance: Double, val lifetimeSeconds: Long, @Volatile var expiresAt: Long /* epoch ms */
) {
    @Volatile var autoRenew = false
    @Volatile var usedBytes = 0L
    @Volatile var refunded = 0.0
    val failures = mutableListOf<Long>()
    val active get() = now() < expiresAt
    val remainingSeconds get() = maxOf(0L, (expiresAt - now()) / 1000)
    val quotaLeft get() = (quotaBytes ?: 0) <= 0 || usedBytes < quotaBytes!!
    fun count(n: Int) = synchronized(this) { usedBytes += n }
}

class Withdrawal(val deviceId: String, val amount: Double, val wallet: String)
class Invoice(val id: String, val deviceId: String, val amount: Double)
class Complaint { @Volatile var result: Map<String, Any>? = null }

object RelayStandIn {
    val devices = ConcurrentHashMap<String, Device>()
    val accounts = ConcurrentHashMap<String, Account>()
    val withdrawals = CopyOnWriteArrayList<Withdrawal>()
    val invoices = ConcurrentHashMap<String, Invoice>()
    val complaints = ConcurrentHashMap<String, Complaint>()
    private var started = false

    @Synchronized fun start() {
        if (started) return
        HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0).apply {
            createContext("/", ::handle)
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        }.start()
        listen(9443, ::tunnel)
        listen(8888, ::proxy)
        started = true
    }

    private fun listen(port: Int, serve: (Socket) -> Unit) {
        val ss = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        daemon { while (true) ss.accept().let { s -> daemon { try { serve(s) } catch (_: Exception) {} finally { s.close() } } } }
    }

    private fun dev(o: JsonObject, byId: Boolean = false) =
        devices.values.find { if (byId) it.id == o.s("device_id") else it.token == o.s("token") } ?: throw Fail(404, "unknown device")
    private val Account.device get() = deviceId?.let { devices[it] }
    private fun auth(o: JsonObject) = o.s("username")?.let { accounts[it] }?.takeIf { it.password == o.s("password") }
        ?: throw Fail(403, "wrong username or password")
    private fun money(d: Device) = accounts.values.filter { it.originDeviceId == d.id }.sumOf { it.price - it.refunded } to
        withdrawals.filter { it.deviceId == d.id }.sumOf { it.amount } // earned to withdrawn
    private fun pick(d: Device, vararg keys: String) = JsonObject().apply { keys.forEach { k -> d.fields[k]?.let { add(k, it) } } }

    private fun handle(ex: HttpExchange) {
        val (code, r) = try {
            val o = gson.fromJson(ex.requestBody.reader(), JsonObject::class.java) ?: JsonObject()
            ex.requestURI.rawQuery?.split('&')
                ?.forEach { o.addProperty(it.substringBefore('='), URLDecoder.decode(it.substringAfter('='), "UTF-8")) }
            200 to route(ex.requestMethod, ex.requestURI.path, o)
        } catch (e: Exception) { ((e as? Fail)?.code ?: 400) to mapOf("error" to (e.message ?: "$e")) }
        val bytes = (r as? String ?: gson.toJson(r)).toByteArray() // a String is the /pay page
        ex.responseHeaders["Content-Type"] = (if (r is String) "text/html" else "application/json") + "; charset=utf-8"
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(m: String, path: String, o: JsonObject): Any {
        val ok = mapOf("ok" to true)
        fun no(e: String) = mapOf("ok" to false, "error" to e)
        return when ("$m $path") {
            "POST /api/device/register" -> {
                val d = devices.values.find { it.token == o.s("token") } ?: Device(newId(), newId() + newId())
                o.entrySet().forEach { (k, v) -> if (k != "token" && !v.isJsonNull) d.fields.add(k, v) }
                devices[d.id] = d
                mapOf("device_id" to d.id, "device_token" to d.token)
            }
            "POST /api/device/for_sale" -> { dev(o).forSale = o.s("for_sale").toBoolean(); ok }
            "GET /api/device/stats" -> dev(o).let { mapOf("ip" to it.ip, "traffic_total" to it.traffic) }
            "POST /api/device/rotate_ip" -> {
                (dev(o, true).tunnel ?: throw Fail(409, "device offline")).send(0, byteArrayOf(TunnelControlCode.RESTART_IP))
                ok
            }
            "GET /api/owner/earnings" -> dev(o).let { d ->
                val (e, w) = money(d)
                mapOf("total_earned" to r2(e), "withdrawn" to r2(w), "available" to r2(e - w))
            }
            "POST /api/owner/withdraw" -> {
                val d = dev(o); val amount = o.d("amount") ?: 0.0; val wallet = o.s("wallet").orEmpty()
                synchronized(this) {
                    val avail = money(d).let { (e, w) -> r2(e - w) }
                    when {
                        amount <= 0 || amount > avail -> no("amount must be above 0 and at most $avail")
                        wallet.isBlank() -> no("wallet required")
                        else -> { withdrawals += Withdrawal(d.id, amount, wallet); ok }
                    }
                }
            }
            "POST /api/topup" -> {
                val d = dev(o); val amount = o.d("amount") ?: 0.0
                if (amount <= 0) no("amount must be positive")
                else Invoice(newId(), d.id, amount).let { invoices[it.id] = it; ok + ("payLink" to "http://relay.example:8080/pay/${it.id}") }
            }
            "GET /api/catalog" -> devices.values.filter { it.forSale }.map { d ->
                pick(d, "name", "country", "iface", "carrier", "mode", "ip_reset_mode", "price_usd_per_day", "price_usd_per_gb")
.apply {
                    addProperty("device_id", d.id); addProperty("online", d.tunnel != null); addProperty("ip", d.ip)
                    addProperty("current_clients", accounts.values.count { it.deviceId == d.id && it.active })
                    addProperty("max_clients", if (d.fields.s("mode") == "dedicated") 1 else null)
                }
            }
            "POST /admin/account" -> {
                val u = o.s("username") ?: throw Fail(400, "username required")
                val did = dev(o, true).id
                val days = o.d("plan_days")?.toInt(); val gb = o.d("plan_gb")
                val life = 3600L * (days?.times(24) ?: when {
                    gb == null -> throw Fail(400, "plan_days or plan_gb required")
                    gb <= 1 -> 6; gb <= 5 -> 24; gb <= 10 -> 72; else -> 168
                })
                accounts[u] = Account(u, o.s("password").orEmpty(), did, did, days, gb, gb?.let { (it * (1L shl 30)).toLong() },
                    o.d("price") ?: 0.0, o.d("balance") ?: 0.0, life, now() + life * 1000)
                ok
            }
            "GET /api/account" -> mapOf("account" to o.s("username")?.let { accounts[it] }?.let { a ->
                mapOf("username" to a.username, "active" to a.active, "auto_renew" to a.autoRenew,
                    "expires_at" to a.expiresAt / 1000, "remaining_seconds" to a.remainingSeconds, "device_id" to a.deviceId,
                    "device" to a.device?.let { d ->
                        pick(d, "name", "country", "net", "carrier").apply { addProperty("id", d.id); addProperty("ip", d.ip) }
                    },
                    "plan_days" to a.planDays, "plan_gb" to a.planGb, "quota_bytes" to a.quotaBytes, "used_bytes" to a.usedBytes)
            })
            "POST /api/account/auto_renew" -> auth(o).let { a ->
                a.autoRenew = o.s("enabled").toBoolean() && a.balance >= a.price
                mapOf("auto_renew" to a.autoRenew)
            }
            "POST /api/account/complain" -> {
                val a = auth(o); val c = Complaint(); val sid = newId()
                complaints[sid] = c
                daemon { check(c, a) }
                mapOf("sid" to sid)
            }
            "GET /api/complain/result" ->
                (o.s("sid")?.let { complaints[it] } ?: throw Fail(404, "unknown sid")).result ?: mapOf("pending" to true)
            else -> {
                val inv = path.removePrefix("/pay/").takeIf { m == "GET" && it != path }?.let { invoices[it] }
                    ?: throw Fail(404, "not found")
                "<html><body>Invoice ${inv.id}: pay ${inv.amount} USD</body></html>"
            }
        }
    }

    private fun check(c: Complaint, a: Account) {
        val t0 = now(); var got = 0L
        a.device?.tunnel?.let { t ->
            val done = CountDownLatch(1)
            val id = t.open("relay.example:8080") { b -> if (b == null) done.countDown() else got += b.size }
            t.data(id, "GET /api/catalog HTTP/1.0\r\nHost: relay.example\r\n\r\n".toByteArray())
            done.await(10, TimeUnit.SECONDS)
            t.close(id)
        }
        val ok = got > 0; val at = now(); var refund = 0.0; var note = ""
        val n = synchronized(a) {
            if (!ok) a.failures += at
            a.failures.removeAll { at - it > 3_600_000 }
            if (!ok && a.failures.size >= 3 && a.deviceId != null) {
                val share = minOf(1.0, a.remainingSeconds / maxOf(1.0, a.lifetimeSeconds.toDouble()))
                refund = r2(a.price * share); a.refunded += refund; a.balance = r2(a.balance + refund); a.deviceId = null
                note = "unused ${(share * 100).roundToInt()}% of ${a.price}"
            }
            a.failures.size
        }
        c.result = mapOf("checkOk" to ok, "checkBytes" to got, "checkMs" to at - t0, "unbound" to note.isNotEmpty(),
            "refunded" to refund, "refundNote" to note, "complaints1h" to n)
    }

    private fun tunnel(s: Socket) {
        val p = FrameParser(); val buf = ByteArray(65536); var t: Tunnel? = null
        try {
            while (true) {
                val n = s.getInputStream().read(buf)
                if (n < 0) return
                for ((type, pl) in p.append(buf.copyOf(n))) {
                    val cur = t
                    if (cur == null) {
                        val d = devices.values.find { type.toInt() == 1 && it.token == String(pl) } ?: return
                        t = Tunnel(d, s).also { synchronized(d) { d.ip = s.inetAddress.hostAddress; d.tunnel = it } }
                    } else if (pl.size >= 4) {
                        val id = ByteBuffer.wrap(pl).int
                        when (type.toInt()) {
                            3 -> { cur.device.count(pl.size - 4); cur.streams[id]?.let { runCatching { it(pl.copyOfRange(4, pl.size)) } } }
                            4 -> cur.streams.remove(id)?.let { runCatching { it(null) } }
                        }
                    }
                }
            }
        } finally {
            t?.run {
                synchronized(device) { if (device.tunnel === this) device.tunnel = null }
                streams.values.forEach { runCatching { it(null) } }
                streams.clear()
            }
        }
    }

    private fun proxy(c: Socket) {
        val i = BufferedInputStream(c.getInputStream()); val out = c.getOutputStream()
        var h = ""
        while (!h.endsWith("\r\n\r\n")) h += i.read().takeIf { it >= 0 }?.toChar() ?: return
        val head = h.trim().lines()
        fun reply(s: String) { out.write("HTTP/1.1 $s\r\n\r\n".toByteArray()); out.flush() }
        val target = head[0].split(' ').takeIf { it.size > 1 && it[0] == "CONNECT" }?.get(1) ?: return reply("400 Bad Request")
        val cred = head.find { it.startsWith("proxy-authorization: basic ", true) }
            ?.let { runCatching { String(Base64.getDecoder().decode(it.substring(27).trim())) }.getOrNull() }?.split(":", limit = 2)
        val a = cred?.let { accounts[it[0]] }?.takeIf { cred.size == 2 && it.password == cred[1] && it.active && it.quotaLeft }
            ?: return reply("403 Forbidden")
        val t = a.device?.tunnel ?: return reply("502 Bad Gateway")
        reply("200 Connection established")
        val id = t.open(target) { b -> if (b == null) c.close() else { a.count(b.size); out.write(b); out.flush() } }
        try {
            val buf = ByteArray(16384)
            while (true) i.read(buf).takeIf { it >= 0 }?.let { a.count(it); t.data(id, buf.copyOf(it)) } ?: break
        } finally { t.close(id) }
    }
}

fun main() {
    RelayStandIn.start()
    Thread.sleep(Long.MAX_VALUE)
}
