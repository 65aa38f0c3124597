package com.cyvora.seller

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log

/**
 * One source of truth for starting OR restarting the tunnel. Rebuilds the
 * start Intent from SharedPreferences so background callers such as the
 * watchdog can restart a dead tunnel.
 */
object TunnelConfig {
    private const val TAG = "TunnelConfig"
    /**
     * Public so other code opens the same preferences file.
     */
    const val PREFS = "relay"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Derives the tunnel interface from sell_lock; 4g and 5g both map to
     * "cellular". Without a known sell_lock the stored interface is used.
     */
    fun interfaceFromPrefs(context: Context): String =
        when (prefs(context).getString("sell_lock", "") ?: "") {
            "5g" -> "cellular"
            "4g" -> "cellular"
            "wifi" -> "wifi"
            else -> prefs(context).getString("interface", "cellular") ?: "cellular"
        }

    fun tokenFromPrefs(context: Context): String =
        prefs(context).getString("device_token", "") ?: ""

    fun ipResetModeFromPrefs(context: Context): String =
        prefs(context).getString("ip_reset_mode", "auto") ?: "auto"

    /** True while the user/app wants the tunnel running. */
    fun isDesired(context: Context): Boolean =
        prefs(context).getBoolean("tunnel_running", false)

    /** Persist the desired state so the watchdog can honor it. */
    fun setDesired(context: Context, desired: Boolean) {
        // apply() writes to disk asynchronously, but reads in this process see the new value at
        // once.
        prefs(context).edit().putBoolean("tunnel_running", desired).apply()
    }

    /** Builds the start Intent from stored prefs. */
    fun buildIntent(context: Context): Intent = Intent(context, RelayVpnService::class.java).apply {
        // Host and port are fixed here. Only the token, reset mode and interface come from prefs.
        putExtra("host", "relay.example")
        putExtra("port", 9443)
        putExtra("token", tokenFromPrefs(context))
        putExtra("ip_reset_mode", ipResetModeFromPrefs(context))
        putExtra("interface", interfaceFromPrefs(context))
    }

    fun start(context: Context) {
        // The service has to call startForeground shortly after this, or the system stops it with
        // an error.
        context.startForegroundService(buildIntent(context))
    }

    /**
     * Safe starter for background contexts such as the watchdog. Starting a
     * foreground service from the background may throw; the failure is logged
     * and reported as false. The desired state is not changed here.
     */
    fun startSafe(context: Context): Boolean = try {
        // Newer Android versions can throw when a foreground service is started from the
        // background. startSafe reports that as false.
        start(context)
        true
    } catch (e: Exception) {
        Log.w(TAG, "FGS start blocked (${e.javaClass.simpleName}): ${e.message}")
        false
    }
}
