/*
 * Shared helpers for the Robolectric tests: launchApp starts RelayStandIn and the activity, and
 * waitUntil pumps the main looper until a condition holds. The view helpers walk the activity's
 * view tree to find and click views by text or hint. post sends raw JSON to the local API, and
 * startTunnel registers a device and runs RelayVpnService directly rather than through the UI.
 */
package com.cyvora.seller

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.Device
import stubs.RelayStandIn

/** Runs the main looper, its clock moved on by [advanceMs] a turn, until [cond] holds. */
fun waitUntil(timeoutMs: Long = 15_000, advanceMs: Long = 0, cond: () -> Boolean) {
    // The deadline is wall-clock time because the awaited work runs on background threads and the
    // HTTP server, which Robolectric's clock does not drive; the 20 ms sleep lets them progress.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // With advanceMs 0 only tasks already due run, so delayed posts never come due unless a
        // caller passes a step.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(advanceMs))
        if (cond()) return
        // Throws an IllegalStateException, failing the test, once the timeout has passed.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** MainActivity as the host starts it, against the stand-in, with its first loads done. */
fun launchApp(): MainActivity {
    RelayStandIn.start()
    val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The first loads show Loading… until their answers arrive.
    waitUntil { app.texts().none { it == "Loading…" } }
    return app
}

/**
 * Pre-order walk: the view itself, then each child's subtree in child order.
 */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun MainActivity.texts() = window.decorView.all().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * first throws NoSuchElementException when no view of type T has that text or hint; among several,
 * the earliest in the walk wins.
 */
inline fun <reified T : TextView> MainActivity.view(label: String): T =
    window.decorView.all().filterIsInstance<T>().first { it.text.toString() == label || it.hint?.toString() == label }

fun MainActivity.tap(label: String) = view<TextView>(label).performClick()

/** POST to the stand-in as the shop's bot or another client would. */
fun post(path: String, json: String): JsonObject {
    // Setting doOutput makes the connection send a POST.
    val c = URL("http://relay.example:8080/$path").openConnection() as HttpURLConnection
    c.doOutput = true
    c.outputStream.use { it.write(json.toByteArray()) }
    // Error statuses are read from errorStream, so a refused request returns its JSON body instead
    // of throwing.
    return JsonParser.parseString((if (c.responseCode < 300) c.inputStream else c.errorStream).reader().readText()).asJsonObject
}

/** A registered device whose tunnel the app's service keeps, started from TunnelConfig's intent. */
fun startTunnel(ctx: Context, mode: String = "auto"): Pair<Device, ServiceController<RelayVpnService>> {
    val r = post("api/device/register", """{"name":"test"}""")
    // commit writes synchronously, so the id, token and reset mode are stored before
    // TunnelConfig.buildIntent runs.
    ctx.getSharedPreferences(TunnelConfig.PREFS, Context.MODE_PRIVATE).edit().putString("device_id", r["device_id"].asString)
        .putString("device_token", r["device_token"].asString).putString("ip_reset_mode", mode).commit()
    TunnelConfig.setDesired(ctx, true)
    val d = RelayStandIn.devices.getValue(r["device_id"].asString)
    // Returns once RelayStandIn has a live tunnel for the device, which it records after a first
    // frame of type 1 carrying the device token.
    return d to Robolectric.buildService(RelayVpnService::class.java, TunnelConfig.buildIntent(ctx)).create().startCommand(0, 1)
        .also { waitUntil { d.tunnel != null } }
}
