/*
 * Starts a complaint check for the given credentials, then polls ApiClient.complainResult with the
 * returned id every 3 seconds until it returns a result or 20 attempts pass, and shows an
 * AlertDialog with the outcome. Errors from a single poll are swallowed so polling goes on, while
 * a failure of startComplain goes to the outer catch. The finally block re-enables the button and
 * restores its label however run ends.
 */
package com.cyvora.seller

import android.app.AlertDialog
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.delay

class ComplainJob(
    private val username: String,
    private val password: String,
    private val activity: MainActivity,
    private val complainBtn: MaterialButton
) {
    suspend fun run() {
        try {
            val sid = ApiClient.startComplain(username, password)
            // Poll up to ~60 s (20 × 3 s)
            var res: ApiClient.ComplainOutcome? = null
            var tries = 0
            while (res == null && tries < 20) {
                delay(3000)
                tries++
                try { res = ApiClient.complainResult(sid) } catch (_: Exception) {}
            }
            // Branches are checked in order, so a passing check wins over any refund fields, and
            // the refund message needs both unbound and refunded above zero.
            val msg = when {
                res == null -> "Check timed out, try again later."
                res.checkOk -> "Traffic is fine (${res.checkBytes} bytes in ${res.checkMs}ms)."
                res.unbound && res.refunded > 0.0 ->
                    "Refunded ${res.refunded} USDT to balance (${res.refundNote}). Subscription unbound."
                res.unbound -> "Subscription unbound (nothing to refund)."
                else -> "Check failed — no traffic. Complaint #${res.complaints1h} in the last hour." +
                    (if (res.complaints1h == 2) " One more → automatic refund + unbind." else "")
            }
            AlertDialog.Builder(activity)
                .setTitle("Report")
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show()
        } catch (e: Exception) {
            AlertDialog.Builder(activity)
                .setTitle("Report")
                .setMessage("Error: ${e.message}")
                .setPositiveButton("OK", null)
                .show()
        } finally {
            complainBtn.isEnabled = true
            complainBtn.text = "Report Problem"
        }
    }
}
