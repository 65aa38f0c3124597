/*
 * Holds one compile-time byte constant, RESTART_IP, with value 0x01.
 */
package com.cyvora.seller

object TunnelControlCode {
    const val RESTART_IP: Byte = 0x01
}
