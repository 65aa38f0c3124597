/*
 * Syncs the device to the server, fetches its stats by token, then shows the IP and formatted
 * total traffic, or the error message.
 */
package com.cyvora.seller

import android.widget.TextView

suspend fun MainActivity.refreshDeviceStats(statsInfo: TextView) {
            try {
                syncDeviceToServer()
                val stats = ApiClient.deviceStats(deviceToken)
                applyIp(stats.ip)
                statsInfo.text = "Traffic total: ${formatBytes(stats.traffic_total)}"
            } catch (e: Exception) {
                statsInfo.text = "Error: ${e.message}"
            }
        }
