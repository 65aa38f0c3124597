/*
 * Drives MainActivity under Robolectric against the HTTP API and tunnel listener that RelayStandIn
 * runs in the same JVM. Each test taps views found by label or hint, then waits on the main looper
 * until a toast, a text or a server record changes. It then checks the screen, the started intents
 * and services, and the Device that RelayStandIn keeps in memory. JUnit builds a new instance per
 * test, so app and shadow give every test a freshly launched activity. Server calls finish
 * asynchronously, so results are polled with waitUntil rather than asserted straight after a tap.
 */
package com.cyvora.seller

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Spinner
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class SellerTest {
    private val app = launchApp()
    private val shadow = shadowOf(app)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun register() = runBlocking { assertTrue(app.registerDevice()) }
    /**
     * getValue throws when the activity's id is not a registered device, so call it only after
     * register or startTunnel.
     */
    private fun device() = RelayStandIn.devices.getValue(app.deviceId)
    private fun type(hint: String, s: String) = app.view<TextInputEditText>(hint).setText(s)
    /**
     * The order matters: the tap registers the device, nothing may start before consent, and only
     * after the consent result is answered is a started service expected.
     */
    private fun startTunnel() {
        app.tap("Tunnel")
        waitUntil { app.deviceId.isNotEmpty() }
        assertNull(shadow.nextStartedService) // waits for the VPN consent
        // Answers the consent activity as accepted, after which the test expects RelayVpnService
        // to start.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        ShadowVpnService.setPrepareResult(null) // consent, once given, stands
    }

    @Test fun tunnelSwitchRegistersStartsAndStops() {
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        startTunnel()
        val start = shadow.nextStartedService
        assertEquals(RelayVpnService::class.java.name, start.component!!.className)
        assertEquals(device().token, start.getStringExtra("token"))
        // A pending alarm is expected while the tunnel is desired, and none once it is switched
        // off.
        assertTrue(TunnelConfig.isDesired(app) && alarms.nextScheduledAlarm != null)
        app.tap("Tunnel")
        assertFalse(TunnelConfig.isDesired(app))
        assertEquals(RelayVpnService::class.java.name, shadow.nextStoppedService.component!!.className)
        assertNull(alarms.nextScheduledAlarm)
        assertTrue(app.texts().any { it.contains("Tunnel: stopped") })
    }

    @Test fun savedSettingsReachServerAndRestartRunningTunnel() {
        startTunnel()
        // Drops the start made by startTunnel, so the next started service can only be the restart
        // caused by saving.
        shadow.clearStartedServices()
        type("Device name", "Shop phone")
        // The test expects position 3 of the spinner tagged sell_lock to reach both the server and
        // the restarted service as wifi.
        app.window.decorView.all().filterIsInstance<Spinner>().first { it.tag == "sell_lock" }.setSelection(3)
        app.tap("Save")
        waitUntil { toast() == "Settings saved" }
        assertEquals("Shop phone", device().fields["name"].asString)
        assertEquals("wifi", device().fields["iface"].asString)
        assertEquals("wifi", shadow.nextStartedService.getStringExtra("interface"))
    }

    @Test fun onSaleRevertsWhenRefusedElseListsDeviceAndAsksToStartTunnel() {
        app.tap("On sale")
        // Before registration the server finds no device for the request and the app shows its
        // error; the switch must then fall back to off.
        waitUntil { toast() == "Error: unknown device" }
        assertFalse(app.view<SwitchMaterial>("On sale").isChecked)
        register()
        app.tap("On sale")
        waitUntil { toast() == "On Sale: visible" }
        // An activity started for result is the same kind of step startTunnel answers as the VPN
        // consent.
        assertTrue(device().forSale && shadow.nextStartedActivityForResult != null)
    }

    @Test fun statsShowServerTrafficAndIp() {
        register()
        // 3 shl 20 is 3,145,728 bytes, which must show as 3.0 MB, so the app divides by 1,048,576.
        device().traffic = 3L shl 20
        device().ip = "198.51.100.7"
        app.tap("Refresh stats")
        waitUntil { app.texts().contains("Traffic total: 3.0 MB") }
        assertTrue(app.texts().any { it.contains("IP: 198.51.100.7") })
    }

    @Test fun ipRotationReachesOnlineTunnelOnly() {
        register()
        app.tap("Rotate IP")
        waitUntil { toast() == "Error: device offline" }
        // This is TestUtil's startTunnel, since the private one takes no argument: it registers a
        // second device, stores its id and token in the app's preferences and runs RelayVpnService
        // directly, and the second tap is expected to succeed for it.
        val svc = startTunnel(app).second
        app.tap("Rotate IP")
        waitUntil { toast() == "IP rotation requested" }
        // Destroying the controller ends the service this test started itself.
        svc.destroy()
    }

    @Test fun earningsAndWithdrawal() {
        register()
        // Creates an account on this device priced at 5 USD, which RelayStandIn counts as 5 earned
        // and 5 available.
        post("admin/account", """{"username":"e-${app.deviceId}","password":"p","device_id":"${app.deviceId}","plan_days":7,"price":5}""")
        app.tap("Refresh earnings")
        waitUntil { app.texts().contains("Total earned: $5\nWithdrawn: $0\nAvailable: $5") }
        type("Amount, USD", "2")
        app.tap("Withdraw")
        // Checked at once without waitUntil, so the missing wallet must be caught before any
        // request is sent.
        assertEquals("Enter an amount and a wallet", toast())
        type("Amount, USD", "9"); type("Wallet", "T-wallet")
        app.tap("Withdraw")
        // 9 exceeds the 5 available, so the server refuses with a message starting this way, and
        // the refused amount must stay in the field.
        waitUntil { toast()?.startsWith("amount must be") == true }
        assertEquals("9", app.view<TextInputEditText>("Amount, USD").text.toString())
        type("Amount, USD", "2")
        app.tap("Withdraw")
        waitUntil { toast() == "Withdrawal requested! Awaiting admin approval." }
        // After the accepted withdrawal of 2 the wallet field is cleared.
        assertEquals("", app.view<TextInputEditText>("Wallet").text.toString())
    }

    @Test fun topUpWithPresetOpensInvoice() {
        register()
        app.tap("$10")
        assertEquals("10", app.view<TextInputEditText>("Top-up amount, USD").text.toString())
        // The chosen preset turns white while the others keep relay_green_dark text.
        assertEquals(app.getColor(R.color.white), app.view<MaterialButton>("$10").currentTextColor)
        assertEquals(app.getColor(R.color.relay_green_dark), app.view<MaterialButton>("$5").currentTextColor)
        app.tap("Top up")
        waitUntil { shadow.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        // The top-up opens the payLink the server returned, in a view intent.
        assertTrue(shadow.nextStartedActivity.dataString!!.startsWith("http://relay.example:8080/pay/"))
        type("Top-up amount, USD", "0")
        app.tap("Top up")
        // The expected toast is the text RelayStandIn returns for an amount of zero or less.
        waitUntil { toast() == "amount must be positive" }
    }

    @Test fun powerButtonsOpenSystemPages() {
        app.tap("Battery optimisation")
        val ask = shadow.nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        // The request names this app's own package through a package: URI.
        assertEquals("package:com.cyvora.seller", ask.dataString)
        app.tap("Autostart")
        // Autostart is expected to open an explicit component in a vendor security app rather than
        // a platform settings action.
        assertEquals("com.miui.securitycenter", shadow.nextStartedActivity.component!!.packageName)
    }
}
