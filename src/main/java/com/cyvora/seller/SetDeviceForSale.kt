/*
 * Sends the sale flag to the server, shows the new visibility, starts the tunnel when listing a
 * device whose service is not running, and reverts the switch if the call fails.
 */
package com.cyvora.seller

import android.widget.Toast

import com.google.android.material.switchmaterial.SwitchMaterial

suspend fun MainActivity.setDeviceForSale(checked: Boolean, forSaleSwitch: SwitchMaterial) {
            try {
                ApiClient.setDeviceForSale(deviceToken, checked)
                Toast.makeText(this, if (checked) "On Sale: visible" else "Off Sale: hidden", Toast.LENGTH_SHORT).show()
                // The tunnel is started only when both credentials are set; unchecking never stops
                // the tunnel here.
                if (checked && !isTunnelServiceRunning() && deviceId.isNotEmpty() && deviceToken.isNotEmpty()) {
                    ensureVpnPermissionOrStart()
                }
                handler.post { updateTunnelUi() }
            } catch (e: Exception) {
                Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                // Undo the switch change when the server call fails
                forSaleSwitch.isChecked = !checked
            }
        }
