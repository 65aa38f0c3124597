package com.cyvora.seller

import android.widget.TextView

    suspend fun MainActivity.loadEarnings(earningsInfo: TextView) {
        try {
            val w = ApiClient.ownerEarnings(deviceToken)
            val text = buildString {
                // The first $ is a literal currency sign. ${...} inserts the formatted amount.
                append("Total earned: $${fmtPrice(w.total_earned)}").append('\n')
                append("Withdrawn: $${fmtPrice(w.withdrawn)}").append('\n')
                append("Available: $${fmtPrice(w.available)}")
            }
            earningsInfo.text = text
        } catch (e: Exception) { earningsInfo.text = "Error: ${e.message}" }
    }
