/*
 * Fetches account info for the username and fills the status text, device card and renew controls
 * from it. The card's rows are rebuilt on every call. Toggling the renew switch launches
 * renewAccess in the activity's lifecycleScope with the given password. It changes views, so it
 * must resume on the main thread.
 */
package com.cyvora.seller

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.switchmaterial.SwitchMaterial
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

suspend fun loadAccess(
        username: String,
        statusInfo: TextView,
        renewRow: LinearLayout,
        renewHint: TextView,
        deviceCard: LinearLayout,
        deviceTitle: TextView,
        deviceRowsContainer: LinearLayout,
        activity: MainActivity,
        renewSwitch: SwitchMaterial,
        password: String
    ) {
        try {
            val info = ApiClient.accountInfo(username)
            val a = info.account
            // An unknown account hides the card and the renew controls and leaves only the
            // message.
            if (a == null) {
                statusInfo.text = "Account not found."
                renewRow.visibility = View.GONE
                renewHint.visibility = View.GONE
                deviceCard.visibility = View.GONE
            } else {
                // Device info card
                val device = a.device
                // The account's own device_id wins when non-empty; otherwise the nested device id
                // is used, and it may still be null.
                val devId: String? = if (!a.device_id.isNullOrEmpty()) a.device_id else device?.id
                val devName = device?.name.orEmpty()
                // With no name, the id becomes the title: an empty name and id "abc" give "📱 abc",
                // and both missing give "📱 ".
                deviceTitle.text = if (devName.isEmpty()) "📱 ${devId ?: ""}" else "📱 $devName"
                // Clearing first keeps repeated loads from stacking duplicate rows.
                deviceRowsContainer.removeAllViews()
                // The Device ID row appears only when the name took the title, so the id is never
                // shown twice.
                if (!devId.isNullOrEmpty() && devName.isNotEmpty()) {
                    deviceRowsContainer.addDeviceRow("Device ID", devId)
                }
                device?.country?.let { if (it.isNotEmpty()) deviceRowsContainer.addDeviceRow("Country", "${activity.countryFlag(it)} $it") }
                device?.net?.let { if (it.isNotEmpty()) deviceRowsContainer.addDeviceRow("Network", it) }
                // Carrier is skipped when the network is exactly "WiFi".
                device?.carrier?.let { if (it.isNotEmpty() && device.net != "WiFi") deviceRowsContainer.addDeviceRow("Carrier", it) }
                if (device?.ip?.isNotEmpty() == true) deviceRowsContainer.addDeviceRow("IP", device.ip)
                // Tariff: time-based when plan_days is set, traffic otherwise.
                val tariff = when {
                    // plan_days takes priority over plan_gb, and null or zero values fall through,
                    // ending at "Trial".
                    a.plan_days != null && a.plan_days > 0 -> "${a.plan_days} days"
                    a.plan_gb != null && a.plan_gb > 0 -> {
                        val gb = a.plan_gb
                        // Whole numbers drop the decimal: 5.0 gives "5 GB", while 2.5 stays "2.5
                        // GB".
                        val gbStr = if (gb == kotlin.math.floor(gb)) gb.toInt().toString() else gb.toString()
                        "$gbStr GB"
                    }
                    else -> "Trial"
                }
                deviceRowsContainer.addDeviceRow("Tariff", tariff)
                // Quota block: shown only when a quota is set.
                val quotaBytes = a.quota_bytes ?: 0L
                if (quotaBytes > 0) {
                    // Negative usage counts as zero, but remaining is not clamped: a quota of 1000
                    // with 1500 used gives -500.
                    val usedBytes = (a.used_bytes ?: 0L).coerceAtLeast(0L)
                    val remainingBytes = quotaBytes - usedBytes
                    deviceRowsContainer.addDeviceRow("Used", "${activity.formatBytes(usedBytes)} of ${activity.formatBytes(quotaBytes)}")
                    deviceRowsContainer.addDeviceRow("Left", activity.formatBytes(remainingBytes))
                }
                deviceCard.visibility = View.VISIBLE

                val remaining = activity.formatDuration(a.remaining_seconds)
                // expires_at is in seconds and Date takes milliseconds; the result uses the
                // device's locale and time zone.
                val expires = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(a.expires_at * 1000))
                statusInfo.text = buildString {
                    append("Status: "); append(if (a.active) "Active" else "Expired")
                    append("\nRemaining: "); append(remaining)
                    append("\nExpires: "); append(expires)
                }

                // Show renew toggle only if active
                if (a.active) {
                    renewRow.visibility = View.VISIBLE
                    renewHint.visibility = View.VISIBLE
                    // Detaching the listener first stops the isChecked assignment below from
                    // calling renewAccess.
                    renewSwitch.setOnCheckedChangeListener(null)
                    renewSwitch.isChecked = a.auto_renew
                    renewHint.text = if (a.auto_renew)
                        "Will renew automatically from balance."
                    else
                        "Will expire — renew manually or enable auto-renew."
                    renewSwitch.setOnCheckedChangeListener { _, isChecked ->
                        activity.lifecycleScope.launch {
                            renewAccess(username, password, isChecked, renewSwitch, renewHint, activity)
                        }
                    }
                    // The expiry check runs only for active accounts.
                    activity.checkAccessExpiring(a.username, a.expires_at, a.remaining_seconds, a.auto_renew)
                } else {
                    renewRow.visibility = View.GONE
                    renewHint.visibility = View.GONE
                }
            }
        } catch (e: Exception) {
            // Only the status text changes here; the card and renew row keep their previous
            // visibility.
            statusInfo.text = "Error: ${e.message}"
        }
    }
