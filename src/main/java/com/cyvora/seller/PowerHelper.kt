package com.cyvora.seller

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Helpers for dealing with power management:
 *  - battery-optimization exemption
 *  - Xiaomi/MIUI autostart setting
 *  - app-details fallback
 */
object PowerHelper {
    private const val TAG = "PowerHelper"

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // A missing PowerManager is treated as not exempt.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return try {
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (e: Exception) {
            Log.w(TAG, "isIgnoring check failed: ${e.message}")
            // Any failure reads as not exempt, so callers will offer the request again.
            false
        }
    }

    /**
     * Asks Android to exempt the app from battery optimization. Uses the direct
     * request intent first; falls back to the system list so the user can
     * toggle it manually.
     */
    fun requestIgnore(context: Context): Boolean {
        // The "package:" URI asks about this app specifically.
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${context.packageName}"))
        if (launch(context, direct)) return true
        // Used only when the direct request could not be launched. This opens the general list,
        // where the user must find the app.
        return launch(context, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }

    /** Xiaomi/MIUI "Autostart" page. Returns true if an intent fired. */
    fun openAutoStartSettings(context: Context): Boolean {
        // The page lives in MIUI's security center. If no such activity resolves, launch() catches
        // the exception and returns false.
        val miui = Intent().setComponent(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"
            )
        )
        return launch(context, miui)
    }

    /** App-details page — generic fallback. */
    fun openAppDetails(context: Context): Boolean {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        )
        return launch(context, intent)
    }

    private fun launch(context: Context, intent: Intent): Boolean = try {
        // NEW_TASK lets a non-Activity context start the screen. addFlags changes this intent and
        // returns it.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        Log.w(TAG, "cannot open settings: ${e.message}")
        false
    }
}
