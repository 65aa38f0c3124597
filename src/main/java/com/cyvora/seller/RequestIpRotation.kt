/*
 * Asks the server to rotate this device's IP by its id and shows a toast with either success or
 * the failure message.
 */
package com.cyvora.seller

import android.widget.Toast

suspend fun MainActivity.requestIpRotation() {
            try {
                ApiClient.rotateIp(deviceId)
                Toast.makeText(this, "IP rotation requested", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
