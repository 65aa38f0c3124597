/*
 * Wraps the relay server's HTTP JSON API in suspend functions, each of which maps a path and an
 * optional body to a class that Gson fills from the answer. Every public function goes through
 * call. call runs on the IO dispatcher and sends a POST with a JSON body when one is given, or a
 * plain GET when none is. It then parses a 2xx body into the requested class. The nested classes
 * mirror the server's JSON keys by property name, and their defaults cover keys the answer leaves
 * out. Query values pass through q for URL encoding before being appended to the path.
 */
package com.cyvora.seller

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The relay server's JSON API. A non-2xx answer throws with the server's "error" text. */
object ApiClient {
    /**
     * Each path is appended directly after this base, so paths are written without a leading
     * slash.
     */
    private const val BASE = "http://relay.example:8080/api/"
    /**
     * The one instance serialises request bodies and parses answers for all calls.
     */
    private val gson = Gson()

    /**
     * Property names are snake_case because Gson matches them to JSON keys by name, so renaming a
     * property changes which key it reads.
     */
    class Registered(val device_id: String = "", val device_token: String = "")
    /**
     * Shared by several POST endpoints; an answer without "ok" leaves it false.
     */
    class Result(val ok: Boolean = false, val error: String? = null, val payLink: String? = null)
    class Stats(val ip: String? = null, val traffic_total: Long = 0)
    class Earnings(val total_earned: Double = 0.0, val withdrawn: Double = 0.0, val available: Double = 0.0)
    /**
     * account stays null when the answer carries no "account" object.
     */
    class AccountInfo(val account: Account? = null)
    class Account(
        val username: String = "", val active: Boolean = false, val auto_renew: Boolean = false,
        val expires_at: Long = 0, val remaining_seconds: Long = 0, val device_id: String? = null,
        val device: AccountDevice? = null, val plan_days: Int? = null, val plan_gb: Double? = null,
        val quota_bytes: Long? = null, val used_bytes: Long? = null
    )
    class AccountDevice(
        val id: String? = null, val name: String? = null, val country: String? = null,
        val net: String? = null, val carrier: String? = null, val ip: String? = null
    )
    class CatalogDevice(
        val device_id: String = "", val name: String = "", val country: String = "", val iface: String = "",
        val online: Boolean = false, val carrier: String? = null, val mode: String? = null,
        val ip: String? = null, val ip_reset_mode: String? = null,
        val price_usd_per_day: Double = 0.0, val price_usd_per_gb: Double = 0.0,
        val price_1d: Double? = null, val price_7d: Double? = null, val price_30d: Double? = null,
        val price_1gb: Double? = null, val price_5gb: Double? = null, val price_10gb: Double? = null,
        val price_20gb: Double? = null, val trial_enabled: Boolean = false, val trial_minutes: Int? = null,
        val current_clients: Int? = null, val max_clients: Int? = null
    ) {
        // Any value other than the two known ones is shown unchanged, so an unexpected iface of
        // "eth" displays as "eth".
        val ifaceLabel: String
            get() = when (iface) { "cellular" -> "Mobile"; "wifi" -> "WiFi"; else -> iface }
    }
    /**
     * Unlike the other classes, these keys are camelCase, so the result JSON must use those exact
     * names; complainResult fills it from an already parsed JsonObject.
     */
    class ComplainOutcome(
        val checkOk: Boolean = false, val checkBytes: Long = 0, val checkMs: Long = 0,
        val unbound: Boolean = false, val refunded: Double = 0.0, val refundNote: String = "",
        val complaints1h: Int = 0
    )

    /**
     * A non-null body makes the request a JSON POST; a null body leaves the default GET, which is
     * how the query-string endpoints below are sent.
     */
    private suspend fun <T> call(path: String, type: Class<T>, body: Map<String, Any?>? = null): T =
        withContext(Dispatchers.IO) {
            val c = URL(BASE + path).openConnection() as HttpURLConnection
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // The body is written before responseCode is read, because reading the code is
                // what completes the request.
                c.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            }
            val code = c.responseCode
            /**
             * Success is read from inputStream and failure from errorStream; when errorStream is
             * null, text is empty.
             */
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.use { String(it.readBytes()) } ?: ""
            if (code !in 200..299) {
                // Any parse failure or missing "error" key yields null, so the message falls back
                // to the status, for example "HTTP 502".
                val err = runCatching { gson.fromJson(text, JsonObject::class.java).get("error").asString }.getOrNull()
                throw Exception(err ?: "HTTP $code")
            }
            gson.fromJson(text, type)
        }

    /**
     * Form-style encoding: a space becomes '+' and '&' becomes "%26", so a value cannot break the
     * query string.
     */
    private fun q(v: String) = URLEncoder.encode(v, "UTF-8")

    /**
     * fields are sent as given; MainActivity uses this one endpoint both for a first registration
     * and for later updates.
     */
    suspend fun registerDevice(fields: Map<String, Any?>) = call("device/register", Registered::class.java, fields)

    suspend fun setDeviceForSale(token: String, forSale: Boolean) =
        call("device/for_sale", Result::class.java, mapOf("token" to token, "for_sale" to forSale))

    suspend fun deviceStats(token: String) = call("device/stats?token=${q(token)}", Stats::class.java)

    suspend fun rotateIp(deviceId: String) = call("device/rotate_ip", Result::class.java, mapOf("device_id" to deviceId))

    suspend fun ownerEarnings(token: String) = call("owner/earnings?token=${q(token)}", Earnings::class.java)

    suspend fun requestWithdrawal(token: String, amount: Double, wallet: String) =
        call("owner/withdraw", Result::class.java, mapOf("token" to token, "amount" to amount, "wallet" to wallet))

    suspend fun createTopup(token: String, amount: Double) =
        call("topup", Result::class.java, mapOf("token" to token, "amount" to amount))

    /**
     * Parsed as an array class because a Class object cannot carry List's element type.
     */
    suspend fun catalog(): List<CatalogDevice> = call("catalog", Array<CatalogDevice>::class.java).toList()

    suspend fun accountInfo(username: String) = call("account?username=${q(username)}", AccountInfo::class.java)

    /**
     * Returns the auto_renew value the server reports rather than echoing enabled; an answer
     * without that key makes this throw.
     */
    suspend fun setAutoRenew(username: String, password: String, enabled: Boolean): Boolean =
        call("account/auto_renew", JsonObject::class.java, mapOf("username" to username, "password" to password, "enabled" to enabled))
            .get("auto_renew").asBoolean

    /**
     * The returned sid is what complainResult polls with.
     */
    suspend fun startComplain(username: String, password: String): String =
        call("account/complain", JsonObject::class.java, mapOf("username" to username, "password" to password)).get("sid").asString

    /** Null while the check is still pending. */
    suspend fun complainResult(sid: String): ComplainOutcome? {
        val o = call("complain/result?sid=${q(sid)}", JsonObject::class.java)
        // Only an explicit pending of true counts as pending; a missing or false flag parses the
        // whole object as the outcome.
        return if (o.get("pending")?.asBoolean == true) null else gson.fromJson(o, ComplainOutcome::class.java)
    }
}
