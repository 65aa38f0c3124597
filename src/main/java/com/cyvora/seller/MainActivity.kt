/*
 * Builds the whole screen in code. A seller card registers this phone, starts and stops the relay
 * tunnel, saves its prices and settings, and shows stats, earnings, withdrawal and top-up
 * controls. Buyer cards hold a device shop and an account check. Settings live in the preferences
 * file named by TunnelConfig.PREFS, which the tunnel side reads back through TunnelConfig helpers.
 * Handlers made with button run in lifecycleScope, so ApiClient's suspend calls do not block the
 * main thread. Starting the tunnel passes through VPN consent: ensureVpnPermissionOrStart either
 * starts at once or waits for onActivityResult.
 */
package com.cyvora.seller

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Lazy because the preferences need the activity's context, which is not ready while fields
     * are constructed.
     */
    private val prefs by lazy { getSharedPreferences(TunnelConfig.PREFS, MODE_PRIVATE) }
    val handler = Handler(Looper.getMainLooper())
    /**
     * Reflects the stored wish to run, not whether the tunnel thread is alive;
     * isTunnelServiceRunning reports that.
     */
    val tunnelRunning get() = TunnelConfig.isDesired(this)
    /**
     * Held in memory only; applyIp sets it, and it is empty again after the activity is recreated.
     */
    private var currentIp = ""
    private lateinit var statusText: TextView
    private lateinit var tunnelSwitch: SwitchMaterial
    private lateinit var batteryText: TextView

    /**
     * An empty id is what updateTunnelUi shows as "not registered".
     */
    var deviceId: String
        get() = prefs.getString("device_id", "") ?: ""
        set(v) = prefs.edit().putString("device_id", v).apply()
    /**
     * Reads go through TunnelConfig.tokenFromPrefs while writes go straight to the device_token
     * key.
     */
    var deviceToken: String
        get() = TunnelConfig.tokenFromPrefs(this)
        set(v) = prefs.edit().putString("device_token", v).apply()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Padding values are raw pixels, not dp.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { setBackgroundColor(getColor(R.color.background)); addView(root) })
        root.addView(heading(getString(R.string.app_name)))
        buildSellerCard(root)
        buildBuyerCards(root)
        // Must follow buildSellerCard, which initialises the lateinit statusText and tunnelSwitch
        // that updateTunnelUi touches; calling it earlier throws.
        updateTunnelUi()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume so the label is current after the user returns from the
        // settings screens opened by the Power buttons.
        val ok = PowerHelper.isIgnoringBatteryOptimizations(this)
        batteryText.text = "Battery optimisation: " + if (ok) "exempt" else "restricted"
    }

    private fun buildSellerCard(root: LinearLayout) {
        val card = makeCard().also { root.addView(it) }
        card.addView(heading("My device"))
        statusText = text().also { card.addView(it) }
        tunnelSwitch = SwitchMaterial(this).apply { text = "Tunnel" }
        // The click has already flipped isChecked, so the new state is read here; after the start
        // attempt, updateTunnelUi resets the switch to the stored desired state, which turns it
        // back off if the tunnel was not started.
        tunnelSwitch.setOnClickListener {
            if (tunnelSwitch.isChecked) lifecycleScope.launch { ensureDeviceAndStart(); updateTunnelUi() }
            else stopTunnel()
        }
        val forSale = SwitchMaterial(this).apply { text = "On sale" }
        forSale.setOnClickListener { lifecycleScope.launch { setDeviceForSale(forSale.isChecked, forSale) } }
        card.addView(tunnelSwitch)
        card.addView(forSale)

        card.addView(heading("Settings"))
        // Before anything is saved, the device model is the default name.
        val name = input("Device name").apply { setText(prefs.getString("device_name", Build.MODEL)) }
        val perDay = input("Price per day, USD", true).apply { setText(prefs.getString("price_day", "1")) }
        val perGb = input("Price per GB, USD", true).apply { setText(prefs.getString("price_gb", "0.5")) }
        // Each spinner carries its preference key in tag, which Save reads back to store the
        // selected option.
        val choices = listOf(
            choice("mode", listOf("dedicated", "shared")),
            choice("ip_reset_mode", listOf("auto", "manual")),
            choice("sell_lock", listOf("any", "4g", "5g", "wifi"))
        )
        (listOf(name, perDay, perGb) + choices).forEach { card.addView(it) }
        card.addView(button("Save") {
            // Also stores "interface" from the network active at the moment of saving: wifi when
            // it has Wi-Fi transport, otherwise cellular.
            prefs.edit().putString("device_name", name.text.toString()).putString("price_day", perDay.text.toString())
                .putString("price_gb", perGb.text.toString()).putString("interface", if (onWifi()) "wifi" else "cellular")
                .apply { choices.forEach { putString(it.tag as String, it.selectedItem as String) } }.apply()
            saveDeviceSettings()
        })

        card.addView(heading("Stats"))
        val stats = text().also { card.addView(it) }
        card.addView(button("Refresh stats") { refreshDeviceStats(stats) })
        card.addView(button("Rotate IP") { requestIpRotation() })

        card.addView(heading("Earnings"))
        val earnings = text().also { card.addView(it) }
        card.addView(button("Refresh earnings") { loadEarnings(earnings) })
        val amount = input("Amount, USD", true).also { card.addView(it) }
        val wallet = input("Wallet").also { card.addView(it) }
        card.addView(button("Withdraw") {
            // Empty or non-numeric text gives null; "12,5" is also rejected because only '.'
            // parses.
            val a = amount.text.toString().toDoubleOrNull()
            if (a == null || wallet.text.isNullOrBlank()) toast("Enter an amount and a wallet")
            else submitWithdrawal(a, wallet.text.toString(), amount, wallet)
        })

        card.addView(heading("Balance top-up"))
        val topup = input("Top-up amount, USD", true)
        // Indices of amounts and presets line up, and updatePresetHighlight relies on that order.
        val amounts = listOf(5.0, 10.0, 25.0, 50.0)
        val presets = amounts.map { v ->
            MaterialButton(this).apply {
                // The first '$' is literal and the second opens the template, so 5.0 shows as
                // "$5".
                text = "$${fmtPrice(v)}"
                // Zero width with weight 1 gives the four buttons equal shares of the row.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setOnClickListener { topup.setText(fmtPrice(v)) }
            }
        }
        card.addView(LinearLayout(this).apply { presets.forEach { addView(it) } })
        card.addView(topup)
        topup.addTextChangedListener(PresetAmountWatcher(topup, presets, amounts))
        // Sets the initial colours, because the watcher reacts only to later edits; an empty field
        // highlights no button.
        updatePresetHighlight(topup, presets, amounts)
        card.addView(button("Top up") {
            val a = topup.text.toString().toDoubleOrNull()
            if (a == null) toast("Enter an amount") else createTopupInvoice(a)
        })

        card.addView(heading("Power"))
        batteryText = text().also { card.addView(it) }
        card.addView(button("Battery optimisation") {
            // Asks for the exemption only while the app is not yet exempt.
            if (!PowerHelper.isIgnoringBatteryOptimizations(this)) PowerHelper.requestIgnore(this)
        })
        card.addView(button("Autostart") {
            // When openAutoStartSettings returns false, the app details screen is opened instead.
            if (!PowerHelper.openAutoStartSettings(this)) PowerHelper.openAppDetails(this)
        })
    }

    private fun buildBuyerCards(root: LinearLayout) {
        val shop = makeCard().also { root.addView(it) }
        shop.addView(heading("Shop"))
        val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Shared by Refresh and the first load: it empties the panel and shows a loading line
        // before loadShopPanel fills it.
        val loadShop: suspend () -> Unit = {
            panel.removeAllViews()
            val loading = text().apply { text = "Loading…" }
            panel.addView(loading)
            loadShopPanel(panel, loading)
        }
        shop.addView(button("Refresh") { loadShop() })
        shop.addView(panel)
        // The shop loads once as soon as the activity is created.
        lifecycleScope.launch { loadShop() }

        val access = makeCard().also { root.addView(it) }
        access.addView(heading("My access"))
        val user = input("Username").also { access.addView(it) }
        val pass = input("Password").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }.also { access.addView(it) }
        val statusInfo = text()
        val renewSwitch = SwitchMaterial(this).apply { text = "Auto-renew" }
        // The renew row, its hint and the device card stay hidden until an account check has
        // something to show in them.
        val renewRow = LinearLayout(this).apply { visibility = View.GONE; addView(renewSwitch) }
        val renewHint = text().apply { visibility = View.GONE }
        val deviceTitle = heading("")
        val deviceRows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val deviceCard = makeCard().apply { visibility = View.GONE; addView(deviceTitle); addView(deviceRows) }
        access.addView(button("Check") {
            val username = user.text.toString().trim()
            if (username.isEmpty()) toast("Enter a username")
            else loadAccess(username, statusInfo, renewRow, renewHint, deviceCard, deviceTitle, deviceRows, this, renewSwitch, pass.text.toString())
        })
        listOf(statusInfo, renewRow, renewHint, deviceCard).forEach { access.addView(it) }
        val complain = MaterialButton(this).apply { text = "Report Problem" }
        complain.setOnClickListener {
            // Disabled before launching, so further taps cannot start a second report while one is
            // in progress.
            complain.isEnabled = false
            complain.text = "Checking…"
            lifecycleScope.launch { ComplainJob(user.text.toString().trim(), pass.text.toString(), this@MainActivity, complain).run() }
        }
        access.addView(complain)
    }

    private fun heading(s: String) = TextView(this).apply {
        text = s; textSize = 18f; paint.isFakeBoldText = true; setTextColor(getColor(R.color.text_primary))
        setPadding(0, 16, 0, 8)
    }

    private fun text() = TextView(this).apply { setTextColor(getColor(R.color.text_primary)) }

    private fun input(hint: String, number: Boolean = false) = TextInputEditText(this).apply {
        this.hint = hint
        // Decimal digits only, without the signed flag, so a minus sign cannot be typed.
        if (number) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
    }

    private fun choice(key: String, options: List<String>) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, options)
        // A stored value missing from options gives indexOf -1, which coerceAtLeast turns into the
        // first option.
        setSelection(options.indexOf(prefs.getString(key, options[0])).coerceAtLeast(0))
        tag = key
    }

    private fun button(label: String, onClick: suspend () -> Unit) = MaterialButton(this).apply {
        text = label
        // Each tap launches its own coroutine, so quick repeated taps can run the same handler
        // twice at once.
        setOnClickListener { lifecycleScope.launch { onClick() } }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    fun makeCard() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(getColor(R.color.card_background))
        setPadding(32, 24, 32, 24)
        // The bottom margin keeps stacked cards apart.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = 24 }
    }

    private fun onWifi(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, counts as not on Wi-Fi.
        return cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /**
     * token is null for a first registration; the other fields come from preferences and the
     * current network.
     */
    private fun deviceFields(token: String?): Map<String, Any?> {
        val tm = getSystemService(TelephonyManager::class.java)
        return mapOf(
            "token" to token,
            "name" to prefs.getString("device_name", Build.MODEL),
            "country" to (tm?.networkCountryIso?.ifEmpty { null } ?: Locale.getDefault().country).uppercase(),
            "net" to if (onWifi()) "WiFi" else "Mobile",
            "carrier" to tm?.networkOperatorName.orEmpty(),
            "iface" to TunnelConfig.interfaceFromPrefs(this),
            "price_usd_per_day" to (prefs.getString("price_day", "1")?.toDoubleOrNull() ?: 0.0),
            "price_usd_per_gb" to (prefs.getString("price_gb", "0.5")?.toDoubleOrNull() ?: 0.0),
            "mode" to prefs.getString("mode", "dedicated"),
            "ip_reset_mode" to TunnelConfig.ipResetModeFromPrefs(this)
        )
    }

    /** Registers, or updates the device the stored token names. */
    suspend fun registerDevice(): Boolean = try {
        // An empty stored token is sent as JSON null rather than as an empty string.
        val r = ApiClient.registerDevice(deviceFields(deviceToken.ifEmpty { null }))
        // Both values are replaced by the server's answer; keys missing from the answer become
        // empty strings.
        deviceId = r.device_id
        deviceToken = r.device_token
        updateTunnelUi()
        true
    } catch (e: Exception) {
        toast("Error: ${e.message}")
        false
    }

    suspend fun syncDeviceToServer() {
        // Unlike registerDevice, this sends the stored token even when empty, ignores the answer
        // and lets exceptions reach the caller.
        ApiClient.registerDevice(deviceFields(deviceToken))
    }

    fun ensureVpnPermissionOrStart() {
        // prepare returns null when consent is already granted, so the tunnel starts without a
        // dialog.
        val consent = VpnService.prepare(this)
        @Suppress("DEPRECATION")
        if (consent != null) startActivityForResult(consent, REQUEST_VPN) else startTunnel()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A refusal or any other request only resyncs the UI, which turns the switch back off.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) startTunnel() else updateTunnelUi()
    }

    private fun startTunnel() {
        // The desired flag is set before the service starts, so the tunnel's reconnect loop, which
        // checks it, keeps retrying.
        TunnelConfig.setDesired(this, true)
        TunnelConfig.start(this)
        RelayWatchdogReceiver.schedule(this)
        updateTunnelUi()
    }

    private fun stopTunnel() {
        // Cleared first so that anything reading the flag, the reconnect loop included, sees the
        // stop.
        TunnelConfig.setDesired(this, false)
        stopService(Intent(this, RelayVpnService::class.java))
        RelayWatchdogReceiver.cancel(this)
        updateTunnelUi()
    }

    fun isTunnelServiceRunning() = RelayVpnService.isRunning()

    fun updateTunnelUi() {
        // Setting isChecked from code does not fire the click listener, so this cannot start or
        // stop the tunnel.
        tunnelSwitch.isChecked = tunnelRunning
        statusText.text = "Device: ${deviceId.ifEmpty { "not registered" }}\n" +
            "Tunnel: ${if (tunnelRunning) "running" else "stopped"}\nIP: ${currentIp.ifEmpty { "—" }}"
    }

    fun applyIp(ip: String?) {
        // A null IP clears the field, which then shows as a dash.
        currentIp = ip.orEmpty()
        updateTunnelUi()
    }

    fun formatBytes(bytes: Long): String {
        var v = bytes.toDouble()
        var unit = 0
        // Divides by 1024 up to TB; 1536 bytes gives 1.5 in unit 1, shown as "1.5 KB".
        while (kotlin.math.abs(v) >= 1024 && unit < 4) { v /= 1024; unit++ }
        // Values under 1024 print as an exact count such as "512 B"; Locale.US keeps '.' as the
        // decimal mark.
        return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", v, "B KB MB GB TB".split(" ")[unit])
    }

    fun formatDuration(seconds: Long): String {
        // For 93784 seconds: d = 1, h = 2, so the result is "1d 2h"; 3900 seconds gives "1h 5m",
        // and under a minute gives "0m".
        val d = seconds / 86400
        val h = seconds % 86400 / 3600
        val m = seconds % 3600 / 60
        return when {
            d > 0 -> "${d}d ${h}h"
            h > 0 -> "${h}h ${m}m"
            else -> "${m}m"
        }
    }

    fun countryFlag(code: String): String {
        val c = code.uppercase()
        if (c.length != 2 || c.any { it !in 'A'..'Z' }) return ""
        // Each letter maps to its Unicode regional indicator, and a pair of them renders as the
        // flag, as with "fr" becoming the French flag; any code that is not two letters yields "".
        return c.map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    }

    /**
     * Rounds to two decimals, then trims: 2.5 becomes "2.50" then "2.5", and 5.0 becomes "5.00",
     * then "5.", then "5".
     */
    fun fmtPrice(v: Double): String = String.format(Locale.US, "%.2f", v).trimEnd('0').trimEnd('.')

    /** One notification per expiry for an access without auto-renew that has less than a day left. */
    fun checkAccessExpiring(username: String, expiresAt: Long, remainingSeconds: Long, autoRenew: Boolean) {
        // Keyed per username and holding the expiresAt already warned about, so a renewal that
        // moves expiresAt allows one new warning.
        val key = "expiry_warned_$username"
        if (autoRenew || remainingSeconds >= 86400 || prefs.getLong(key, 0) == expiresAt) return
        // Recorded before notifying, so repeated account checks for the same expiry return at the
        // check above.
        prefs.edit().putLong(key, expiresAt).apply()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists does not add a second one, so this runs on
        // every warning.
        nm.createNotificationChannel(NotificationChannel("access", "Access", NotificationManager.IMPORTANCE_DEFAULT))
        // The id comes from the username hash, so a later warning for the same user replaces the
        // earlier one.
        nm.notify(username.hashCode(), Notification.Builder(this, "access").setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Access $username expires in ${formatDuration(remainingSeconds)}").build())
    }

    fun showDeviceShopDetail(d: ApiClient.CatalogDevice) {
        // Fixed-plan prices appear only when above zero; if none are, the per-day and per-GB rates
        // are listed, and if those are zero as well the Prices line stays empty.
        val prices = listOf(
            "1d" to d.price_1d, "7d" to d.price_7d, "30d" to d.price_30d, "1GB/6h" to d.price_1gb,
            "5GB/24h" to d.price_5gb, "10GB/3d" to d.price_10gb, "20GB/7d" to d.price_20gb
        ).filter { (it.second ?: 0.0) > 0 }.map { "${it.first}: ${fmtPrice(it.second!!)}$" }.ifEmpty {
            listOfNotNull(
                d.price_usd_per_day.takeIf { it > 0 }?.let { "${fmtPrice(it)}$/day" },
                d.price_usd_per_gb.takeIf { it > 0 }?.let { "${fmtPrice(it)}$/GB" }
            )
        }
        val lines = listOfNotNull(
            "Country: ${countryFlag(d.country)} ${d.country}",
            "Interface: ${d.ifaceLabel}",
            "Mode: ${if ((d.mode ?: "dedicated") == "dedicated") "Dedicated" else "Shared"}",
            "IP reset: ${d.ip_reset_mode ?: "manual"}",
            d.ip?.ifEmpty { null }?.let { "IP: $it" },
            d.carrier?.ifEmpty { null }?.let { "Carrier: $it" },
            "Buyers: ${d.current_clients ?: 0}/${d.max_clients ?: 1}",
            if (d.trial_enabled) "Free trial: ${d.trial_minutes ?: 60}min" else null,
            "Prices: ${prices.joinToString("  ·  ")}"
        )
        AlertDialog.Builder(this)
            .setTitle(d.name.ifEmpty { d.device_id })
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton("Buy") { _, _ ->
                try {
                    // Opens the bot link carrying this device's id; if nothing can handle it, the
                    // exception is swallowed and the dialog simply closes.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleRelaybot?start=buy_${d.device_id}")))
                } catch (_: Exception) {}
            }
            .setNegativeButton("Close", null)
            .show()
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the VPN consent answer.
         */
        private const val REQUEST_VPN = 1
    }
}

suspend fun renewAccess(username: String, password: String, checked: Boolean, renewSwitch: SwitchMaterial, renewHint: TextView, activity: MainActivity) =
    AutoRenewJob(username, password, checked, renewSwitch, renewHint, activity).run()

fun LinearLayout.addDeviceRow(label: String, value: String) {
    val row = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, 4, 0, 4) }
    row.addView(TextView(context).apply {
        text = label
        setTextColor(context.getColor(R.color.text_secondary))
        // Zero width with weight 1 lets the label take the free space, pushing the value to the
        // row's end.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
    })
    row.addView(TextView(context).apply { text = value; setTextColor(context.getColor(R.color.text_primary)) })
    addView(row)
}

fun updatePresetHighlight(input: TextInputEditText, buttons: List<MaterialButton>, amounts: List<Double>) {
    // Null for empty or non-numeric text, which highlights no button.
    val typed = input.text?.toString()?.toDoubleOrNull()
    buttons.forEachIndexed { i, b ->
        val on = typed == amounts[i]
        b.setBackgroundColor(b.context.getColor(if (on) R.color.relay_green_dark else R.color.card_background))
        b.setTextColor(b.context.getColor(if (on) R.color.white else R.color.relay_green_dark))
    }
}
