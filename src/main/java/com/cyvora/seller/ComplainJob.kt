package com.cyvora.seller

import android.app.AlertDialog
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.delay

class ComplainJob(
    private val u: String,
    private val p: String,
    private val activity: MainActivity,
    private val complainBtn: MaterialButton
) {
    suspend fun run() {
        try {
            val sid = ApiClient.startComplain(u, p)
            // Poll up to ~60 s (20 × 3 s)
            var res: ApiClient.ComplainOutcome? = null
            var tries = 0
            // Each poll waits 3 s first, and a failed poll is swallowed but still counts as a try,
            // so 20 tries cap the wait at about 60 s.
            while (res == null && tries < 20) {
                delay(3000)
                tries++
                try { res = ApiClient.complainResult(sid) } catch (_: Exception) {}
            }
            val out = res
            // Order matters: a passing check wins over unbound, and the refund message needs a
            // positive amount.
            val msg = when {
                out == null -> "Check timed out, try again later."
                out.checkOk -> "Traffic is fine (${out.checkBytes} bytes in ${out.checkMs}ms)."
                out.unbound && out.refunded > 0.0 ->
                    "Refunded ${out.refunded} USDT to balance (${out.refundNote}). Subscription unbound."
                out.unbound -> "Subscription unbound (nothing to refund)."
                else -> "Check failed — no traffic. Complaint #${out.complaints1h} in the last hour." +
                    (if (out.complaints1h == 2) " One more → automatic refund + unbind." else "")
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
            // Runs after success, timeout and error alike, so the button never stays disabled.
            complainBtn.isEnabled = true
            complainBtn.text = "Report Problem"
        }
    }
}
