/*
 * Registers the device if either credential is blank, then starts the tunnel only when both are
 * present.
 */
package com.cyvora.seller

suspend fun MainActivity.ensureDeviceAndStart() {
            if (deviceId.isEmpty() || deviceToken.isEmpty()) {
                registerDevice()
            }
            if (deviceId.isNotEmpty() && deviceToken.isNotEmpty()) {
                ensureVpnPermissionOrStart()
            }
        }
