/*
 * Fills a panel with the device catalog fetched through ApiClient, replacing the loading label
 * with either an empty-state message and a notify button, or one section per country. Sections
 * follow sorted country order, and each holds one tappable card per device, online devices first;
 * both the card and its buy button open showDeviceShopDetail for that device. Being a suspend
 * extension on MainActivity, it must run inside a coroutine. If the catalog call throws, the
 * loading label stays and shows the error text.
 */
package com.cyvora.seller

import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton

suspend fun MainActivity.loadShopPanel(panel: LinearLayout, loadingText: TextView) {
    try {
        // Suspends until the catalog arrives; the loading label is removed only after this call
        // returns without throwing.
        val result = ApiClient.catalog()
        panel.removeView(loadingText)
        // An empty catalog gets the message and notify button, then returns early, so no country
        // sections are built.
        if (result.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = "No devices online right now.\n\nDevices appear here when their owners start the tunnel."
                textSize = 14f
                setTextColor(0xFF999999.toInt())
                setPadding(0, 32, 0, 0)
            }
            panel.addView(emptyText)

            // Watchlist opt-in button
            val watchBtn = MaterialButton(this).apply {
                text = "🔔 Notify when free"
                setTextColor(0xFFFFFFFF.toInt())
                setBackgroundColor(0xFF2196F3.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 16 }
                // If no activity can handle the view intent, the exception is swallowed and the
                // tap simply does nothing.
                setOnClickListener {
                    try {
                        // Open the Telegram bot
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/ExampleRelaybot?start=watch"))
                        startActivity(intent)
                    } catch (_: Exception) {}
                }
            }
            panel.addView(watchBtn)
            return
        }

        // Group by country
        val grouped = result.groupBy { it.country }
        // groupBy keeps first-appearance order, but toSortedMap reorders keys by their natural
        // order, so a catalog listing DE before AT still shows the AT section first.
        for ((country, devices) in grouped.toSortedMap()) {
            // Country header
            val countryHeader = TextView(this).apply {
                text = "${countryFlag(country)}  $country"
                textSize = 16f
                paint.isFakeBoldText = true
                setTextColor(0xFF333333.toInt())
                setPadding(0, 16, 0, 8)
            }
            panel.addView(countryHeader)

            // OnlineFirstComparator puts online devices first. The sort is stable, so equal devices
            // keep their catalog order.
            for (device in devices.sortedWith(OnlineFirstComparator())) {
                val card = makeCard()

                // Top row: status dot + name + country/interface
                val topRow = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                }

                val statusDot = TextView(this).apply {
                    text = if (device.online) "●" else "○"
                    setTextColor(if (device.online) 0xFF4CD36F.toInt() else 0xFF999999.toInt())
                    textSize = 18f
                    setPadding(0, 0, 12, 0)
                }

                val nameText = TextView(this).apply {
                    // Only a truly empty name falls back to the device id; a name made of spaces
                    // is shown as is.
                    text = device.name.ifEmpty { device.device_id }
                    textSize = 16f
                    paint.isFakeBoldText = true
                    // Zero width with weight 1 gives the name all space left by the dot and the
                    // interface label, pushing the label to the right edge.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }

                val ifaceText = TextView(this).apply {
                    text = "${countryFlag(device.country)} ${device.country} · ${device.ifaceLabel}"
                    textSize = 13f
                    setTextColor(0xFF666666.toInt())
                }

                topRow.addView(statusDot)
                topRow.addView(nameText)
                topRow.addView(ifaceText)
                card.addView(topRow)

                // Prices row — show all available traffic packages
                val priceText = TextView(this).apply {
                    val parts = mutableListOf<String>()
                    // Check if any traffic package prices are set
                    val hasTrafficPrices = listOf(
                        device.price_1d, device.price_7d, device.price_30d,
                        device.price_1gb, device.price_5gb, device.price_10gb, device.price_20gb
                    ).any { it != null && it > 0 }

                    if (hasTrafficPrices) {
                        // Time-based packages
                        device.price_1d?.let { if (it > 0) parts.add("1d: ${fmtPrice(it)}$") }
                        device.price_7d?.let { if (it > 0) parts.add("7d: ${fmtPrice(it)}$") }
                        device.price_30d?.let { if (it > 0) parts.add("30d: ${fmtPrice(it)}$") }
                        // Volume-based packages
                        device.price_1gb?.let { if (it > 0) parts.add("1GB/6h: ${fmtPrice(it)}$") }
                        device.price_5gb?.let { if (it > 0) parts.add("5GB/24h: ${fmtPrice(it)}$") }
                        device.price_10gb?.let { if (it > 0) parts.add("10GB/3d: ${fmtPrice(it)}$") }
                        device.price_20gb?.let { if (it > 0) parts.add("20GB/7d: ${fmtPrice(it)}$") }
                    } else {
                        // Fallback to per-day / per-GB prices
                        if (device.price_usd_per_day > 0) parts.add("${fmtPrice(device.price_usd_per_day)}$/day")
                        if (device.price_usd_per_gb > 0) parts.add("${fmtPrice(device.price_usd_per_gb)}$/GB")
                    }
                    // If no price qualifies in either branch, parts stays empty and the row shows
                    // no text.
                    text = parts.joinToString("  ·  ")
                    textSize = 12f
                    setTextColor(0xFF2196F3.toInt())
                    setPadding(0, 12, 0, 0)
                }
                card.addView(priceText)

                // Trial + clients row
                val infoText = TextView(this).apply {
                    val parts = mutableListOf<String>()
                    if (device.trial_enabled) {
                        // A device with the trial enabled but no trial length shows 60 minutes.
                        parts.add("Free trial: ${device.trial_minutes ?: 60}min")
                    }
                    // Missing counts default to 0 current and 1 maximum, so a device with both
                    // null shows "0/1".
                    parts.add("Max buyers: ${device.current_clients ?: 0}/${device.max_clients ?: 1}")
                    if (!device.carrier.isNullOrEmpty()) {
                        parts.add(device.carrier)
                    }
                    text = parts.joinToString("  ·  ")
                    textSize = 12f
                    setTextColor(0xFF999999.toInt())
                    setPadding(0, 8, 0, 0)
                }
                card.addView(infoText)

                // Mode + IP reset + reported IP
                val modeText = TextView(this).apply {
                    // Only "dedicated", or a null mode, shows Dedicated; any other string,
                    // including a different casing, shows Shared.
                    val mode = when (device.mode ?: "dedicated") {
                        "dedicated" -> "Dedicated"
                        else -> "Shared"
                    }
                    val ipInfo = if (!device.ip.isNullOrEmpty()) "  ·  IP: ${device.ip}" else ""
                    // A null ip_reset_mode is shown as manual; the IP part is added only when a
                    // non-empty IP is reported.
                    text = "$mode  ·  IP reset: ${device.ip_reset_mode ?: "manual"}$ipInfo"
                    textSize = 11f
                    setTextColor(0xFF888888.toInt())
                    setPadding(0, 4, 0, 0)
                }
                card.addView(modeText)

                // Buy button — opens the device detail page
                val buyBtn = MaterialButton(this).apply {
                    text = "Buy Proxy Access"
                    textSize = 14f
                    setTextColor(0xFFFFFFFF.toInt())
                    setBackgroundColor(0xFF4CD36F.toInt())
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = 12 }
                    setOnClickListener {
                        showDeviceShopDetail(device)
                    }
                }
                // Also make whole card tappable
                card.setOnClickListener {
                    showDeviceShopDetail(device)
                }
                card.isClickable = true
                card.isFocusable = true
                card.addView(buyBtn)

                panel.addView(card)
            }
        }
    } catch (e: Exception) {
        // This branch handles exceptions from the catalog call and from building the views; for a
        // failed fetch, the loading label is still in the panel and shows this message.
        loadingText.text = "Error loading catalog: ${e.message}"
    }
}
