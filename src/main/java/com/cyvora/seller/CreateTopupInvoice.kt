/*
 * Requests a top-up invoice for the amount and opens its pay link; failures show as toasts.
 */
package com.cyvora.seller

import android.content.Intent
import android.net.Uri
import android.widget.Toast

suspend fun MainActivity.createTopupInvoice(amount: Double) {
        try {
            val inv = ApiClient.createTopup(deviceToken, amount)
            // An ok reply with a null payLink still shows the error toast.
            if (inv.ok && inv.payLink != null) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(inv.payLink)))
            } else {
                Toast.makeText(this, inv.error ?: "Failed to create invoice", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
