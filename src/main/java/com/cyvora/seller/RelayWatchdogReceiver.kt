/*
 * Keeps the tunnel alive with a self-rescheduling alarm: schedule() arms one inexact wake-up alarm
 * about ten minutes ahead, and each tick either re-arms it or ends the chain. The desired flag
 * read through TunnelConfig decides this; when it is false, the pending alarm is cancelled and no
 * further ticks come. When it is true, the next tick is armed before RelayVpnService is checked,
 * so a failed restart does not stop later ticks.
 */
package com.cyvora.seller

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Liveness watchdog. Uses setAndAllowWhileIdle(), which is inexact but is
 * still delivered during Doze. Each tick reschedules the next one while the
 * tunnel is desired and restarts the tunnel if it is not running.
 */
class RelayWatchdogReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "RelayWatchdog"
        private const val ACTION_TICK = "com.cyvora.seller.WATCHDOG_TICK"
        /**
         * 10 × 60 × 1000 = 600,000 ms, ten minutes; because the alarm is inexact, ticks can arrive
         * later than this.
         */
        private const val INTERVAL_MS = 10 * 60 * 1000L

        fun schedule(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + INTERVAL_MS,
                pendingIntent(context)
            )
        }

        fun cancel(context: Context) {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
            am.cancel(pendingIntent(context))
        }

        /**
         * Request code 0 with the same component and action always yields the same PendingIntent,
         * so schedule() replaces any earlier alarm and cancel() matches it.
         */
        private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, RelayWatchdogReceiver::class.java).setAction(ACTION_TICK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_TICK) return
        if (!TunnelConfig.isDesired(context)) {
            Log.i(TAG, "tunnel not desired — watchdog stops")
            cancel(context)
            return
        }
        schedule(context)
        if (!RelayVpnService.isRunning()) {
            Log.w(TAG, "tunnel dead but desired — restarting")
            TunnelConfig.startSafe(context)
        }
    }
}
