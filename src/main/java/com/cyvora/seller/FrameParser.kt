package com.cyvora.seller

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Binary frame parser.
 *
 * Frame format:
 *   [uint32 BE: length of type + payload] [uint8: frame_type] [payload]
 *
 * Maintains internal buffer for stream reassembly.
 */
class FrameParser {
    private var buffer = ByteArray(0)

    /**
     * Append incoming data and extract all complete frames.
     * Returns list of (frameType, payload) pairs.
     */
    fun append(data: ByteArray): List<Pair<Byte, ByteArray>> {
        buffer += data
        val frames = mutableListOf<Pair<Byte, ByteArray>>()

        while (buffer.size >= 5) {
            val length = ByteBuffer.wrap(buffer, 0, 4).order(ByteOrder.BIG_ENDIAN).int
            // The length reads as signed, so values of 2^31 or more come out negative and are
            // rejected; length 1 means an empty payload.
            if (length < 1 || length > 1_048_576) {
                // Invalid frame, reset buffer
                buffer = ByteArray(0)
                break
            }
            if (buffer.size < 4 + length) {
                // Incomplete frame, wait for more data
                break
            }

            val frameType = buffer[4]
            // The length counts the type byte, so length 3 yields payload bytes 5 and 6.
            val payload = buffer.copyOfRange(5, 4 + length)
            buffer = buffer.copyOfRange(4 + length, buffer.size)

            frames.add(frameType to payload)
        }

        return frames
    }
}
