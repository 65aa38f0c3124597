/*
 * Requests a withdrawal of the amount to the wallet by device token; success confirms and clears
 * both inputs, failure toasts the server error or exception.
 */
package com.cyvora.seller

import android.widget.Toast
import com.google.android.material.textfield.TextInputEditText

suspend fun MainActivity.submitWithdrawal(amount: Double, wallet: String, amountInput: TextInputEditText, walletInput: TextInputEditText) {
        try {
            val resp = ApiClient.requestWithdrawal(deviceToken, amount, wallet)
            if (resp.ok) {
                Toast.makeText(this, "Withdrawal requested! Awaiting admin approval.", Toast.LENGTH_LONG).show()
                // Inputs are cleared only on success, so a failed request can be resent as typed.
                amountInput.setText("")
                walletInput.setText("")
            } else {
                Toast.makeText(this, resp.error ?: "Failed", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
