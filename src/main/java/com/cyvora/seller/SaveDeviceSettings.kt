/*
 * Saves settings by re-registering, then re-enters the VPN start path when the tunnel is running
 * with a token, otherwise posts a tunnel UI refresh.
 */
package com.cyvora.seller

import android.widget.Toast

suspend fun MainActivity.saveDeviceSettings() {
            if (registerDevice()) {
                Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show()
            }
            if (tunnelRunning && deviceToken.isNotEmpty()) {
                ensureVpnPermissionOrStart()
            } else {
                handler.post { updateTunnelUi() }
            }
        }
