/*
 * Robolectric tests that drive the launched MainActivity against RelayStandIn's state. Each test
 * seeds devices and accounts by posting straight to the server's register, for_sale and admin
 * endpoints, taps controls, and uses waitUntil until screen texts change. Between them they cover
 * shop ordering, the device dialog's buy link, account details, auto-renew answers, problem
 * reports and expiry warnings. Usernames embed the device id, which keeps each test's accounts
 * distinct.
 */
package com.cyvora.seller

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class BuyerTest {
    /**
     * JUnit makes a new instance for every test, so each test gets a freshly launched activity.
     */
    private val app = launchApp()

    /** Registered (or updated through [token]) and put on sale, as the owner's app does. */
    private fun device(name: String, country: String, token: String? = null): String {
        // A null token becomes the JSON literal null and registers a new device; a given token is
        // quoted and updates that device.
        val r = post("api/device/register", """{"token":${token?.let { "\"$it\"" }},"name":"$name","country":"$country",
            "net":"WiFi","carrier":"Orange","price_usd_per_day":2.5}""")
        // Listed using the token from the registration answer.
        post("api/device/for_sale", """{"token":"${r["device_token"].asString}","for_sale":true}""")
        return r["device_id"].asString
    }

    /**
     * plan is spliced in as a raw JSON member such as "plan_gb":5; the price of 3 is the amount
     * the refund test expects back.
     */
    private fun account(u: String, device: String, plan: String) =
        post("admin/account", """{"username":"$u","password":"pw","device_id":"$device",$plan,"price":3}""")

    /** Taps Check for [u], the old status cleared so that the answer can be awaited. */
    private fun check(u: String) {
        // Blanks any earlier "Status:" text, so the wait that follows matches only the new answer.
        app.window.decorView.all().filterIsInstance<TextView>().filter { it.text.startsWith("Status:") }.forEach { it.text = "" }
        app.view<TextInputEditText>("Username").setText(u)
        app.view<TextInputEditText>("Password").setText("pw")
        app.tap("Check")
    }

    private fun active() = waitUntil { app.texts().any { it.startsWith("Status: Active") } }
    /**
     * True when label and value appear next to each other in screen order.
     */
    private fun hasPair(a: String, b: String) = app.texts().windowed(2).contains(listOf(a, b))

    @Test fun catalogGroupsByCountryOnlineFirstOrOffersWatchlistWhenEmpty() {
        // Unlists every earlier device, so only this test's three appear.
        RelayStandIn.devices.values.forEach { it.forSale = false }
        val (online, svc) = startTunnel(app)
        device("Alpha", "US"); device("Charlie", "DE"); device("Bravo", "US", online.token)
        // Bravo reuses the live tunnel's token, making it the only online device.
        app.tap("Refresh")
        waitUntil { app.texts().contains("Alpha") }
        val t = app.texts()
        // Each text must be found and come strictly before the next: DE's group before US's, and
        // within US the online Bravo before Alpha.
        assertTrue(listOf("🇩🇪  DE", "Charlie", "🇺🇸  US", "Bravo", "Alpha").map { t.indexOf(it) }.zipWithNext().all { (a, b) -> a in 0 until b })
        // A per-day price of 2.5 is shown through fmtPrice as "2.5".
        assertTrue(t.contains("2.5$/day"))
        // With the tunnel gone and nothing on sale, the shop shows its empty state.
        svc.destroy()
        RelayStandIn.devices.values.forEach { it.forSale = false }
        app.tap("Refresh")
        waitUntil { app.texts().any { it.startsWith("No devices online right now.") } }
        app.tap("🔔 Notify when free")
        assertEquals("https://t.me/ExampleRelaybot?start=watch", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun deviceDetailBuysThroughBot() {
        val id = device("Echo", "FR")
        app.tap("Refresh")
        waitUntil { app.texts().contains("Echo") }
        (app.view<TextView>("Echo").parent.parent as View).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Echo", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("Country: 🇫🇷 FR"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://t.me/ExampleRelaybot?start=buy_$id", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun accessShowsStatusTariffQuotaAndDevice() {
        val id = device("Foxtrot", "FR")
        // A 5 GB plan for this test's device.
        account("gb-$id", id, "\"plan_gb\":5")
        check("gb-$id")
        active()
        assertTrue(hasPair("Device ID", id) && hasPair("Country", "🇫🇷 FR") && hasPair("Network", "WiFi"))
        // No Carrier row is expected on the access screen.
        assertFalse(app.texts().contains("Carrier"))
        assertTrue(hasPair("Tariff", "5 GB") && hasPair("Used", "0 B of 5.0 GB") && hasPair("Left", "5.0 GB"))
        // A username the server does not know.
        check("nobody-$id")
        waitUntil { app.texts().contains("Account not found.") }
    }

    @Test fun autoRenewShowsServerAnswer() {
        val id = device("Golf", "IT")
        account("poor-$id", id, "\"plan_days\":7")
        val renew = app.view<SwitchMaterial>("Auto-renew")
        check("poor-$id")
        active()
        // The tap turns the switch on; the OFF toast and unchecked switch must come from the
        // server's answer.
        renew.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Auto-renew OFF" }
        assertFalse(renew.isChecked)
        assertTrue(app.texts().contains("Will expire — renew manually or enable auto-renew."))
    }

    /** Taps Report Problem, moving the clock through ComplainJob's 3 s polls until its dialog shows. */
    private fun report(): String {
        ShadowAlertDialog.reset()
        app.tap("Report Problem")
        // Steps the clock 100 ms at a time until the report dialog appears.
        waitUntil(advanceMs = 100) { ShadowAlertDialog.getLatestAlertDialog() != null }
        // By then the button is back to its own label.
        assertTrue(app.texts().contains("Report Problem"))
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test fun problemReportsCountThenRefundAndUnbindOrSeeTraffic() {
        val id = device("Hotel", "ES")
        account("sad-$id", id, "\"plan_days\":10")
        check("sad-$id")
        // The first two reports only count; the third refunds the full price of 3.0 and unbinds
        // the account.
        assertEquals("Check failed — no traffic. Complaint #1 in the last hour.", report())
        assertTrue(report().endsWith("#2 in the last hour. One more → automatic refund + unbind."))
        assertTrue(report().matches(Regex("Refunded 3\\.0 USDT to balance \\(unused \\d+% of 3\\.0\\)\\. Subscription unbound\\.")))
        // After unbinding, the account holds no device id.
        assertNull(RelayStandIn.accounts.getValue("sad-$id").deviceId)
        // An account on a device with a live tunnel passes the traffic check.
        val (d, svc) = startTunnel(app)
        account("ok-${d.id}", d.id, "\"plan_days\":1")
        check("ok-${d.id}")
        assertTrue(report().matches(Regex("Traffic is fine \\(\\d+ bytes in \\d+ms\\)\\.")))
        svc.destroy()
    }

    @Test fun expiringAccessWarnsOnce() {
        val id = device("Juliet", "PL")
        account("soon-$id", id, "\"plan_gb\":1")
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        check("soon-$id")
        active()
        // The expected time left is under a day, so checkAccessExpiring posts a warning.
        val text = nm.allNotifications.single().extras.getString("android.text")!!
        assertTrue(text.matches(Regex("Access soon-$id expires in 5h 5\\dm")))
        // A second check for the same expiry must not add a notification.
        check("soon-$id")
        active()
        assertEquals(1, nm.allNotifications.size)
    }
}
