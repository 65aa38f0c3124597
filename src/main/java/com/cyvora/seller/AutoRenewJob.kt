/*
 * Sends the requested auto-renew setting through ApiClient.setAutoRenew, then sets the switch,
 * hint and toast from the value the server returns rather than the one requested; run touches
 * views, so it must run on the main thread.
 */
package com.cyvora.seller

import android.widget.TextView
import android.widget.Toast
import com.google.android.material.switchmaterial.SwitchMaterial

class AutoRenewJob(
    private val username: String,
    private val password: String,
    private val checked: Boolean,
    private val renewSwitch: SwitchMaterial,
    private val renewHint: TextView,
    private val activity: MainActivity
) {
    suspend fun run() {
        try {
            val actual = ApiClient.setAutoRenew(username, password, checked)
            renewSwitch.isChecked = actual
            renewHint.text = if (actual) "Will renew automatically from balance." else "Will expire — renew manually or enable auto-renew."
            Toast.makeText(activity, if (actual) "Auto-renew ON" else "Auto-renew OFF", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Failure puts back the state from before the toggle, so a request to turn renewal on
            // leaves the switch off.
            renewSwitch.isChecked = !checked  // revert
            Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
