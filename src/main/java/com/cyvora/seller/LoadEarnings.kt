/*
 * Fetches the owner's earnings by device token and shows total, withdrawn and available on three
 * lines, or the error.
 */
package com.cyvora.seller

import android.widget.TextView

    suspend fun MainActivity.loadEarnings(earningsInfo: TextView) {
        try {
            val earnings = ApiClient.ownerEarnings(deviceToken)
            earningsInfo.text = buildString {
                // The first $ is a literal dollar sign; the second opens the template.
                append("Total earned: $${fmtPrice(earnings.total_earned)}").append('\n')
                append("Withdrawn: $${fmtPrice(earnings.withdrawn)}").append('\n')
                append("Available: $${fmtPrice(earnings.available)}")
            }
        } catch (e: Exception) { earningsInfo.text = "Error: ${e.message}" }
    }
