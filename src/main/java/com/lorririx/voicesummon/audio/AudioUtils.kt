/*
 * Turns raw PCM into Base64 for an API, either as-is or wrapped in a 44-byte WAV (RIFF) header.
 * Its defaults describe 16 kHz, 16-bit mono audio.
 */
package com.lorririx.voicesummon.audio

import java.io.ByteArrayOutputStream
import java.util.Base64

object AudioUtils {
    /**
     * 将 PCM 数据编码为 Base64 字符串。
     */
    fun pcmToBase64(pcmData: ByteArray): String {
        return Base64.getEncoder().encodeToString(pcmData)
    }

    /**
     * 将 PCM 数据封装为 WAV 格式。
     */
    fun pcmToWav(
        pcmData: ByteArray,
        sampleRate: Int = 16000,
        channels: Int = 1,
        bitsPerSample: Int = 16
    ): ByteArray {
        // With the defaults, byteRate = 16000 × 1 × 16 / 8 = 32000 and blockAlign = 2 bytes per
        // sample frame.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val dataSize = pcmData.size
        // The header is 44 bytes, and the RIFF size excludes the 8-byte "RIFF" plus size field, so
        // 1000 data bytes give 1036.
        val chunkSize = 36 + dataSize  // 文件总大小 - 8

        val out = ByteArrayOutputStream(44 + dataSize)

        // RIFF 头
        out.write("RIFF".toByteArray())
        out.write(intToByteArrayLE(chunkSize))
        out.write("WAVE".toByteArray())

        // fmt 子块
        out.write("fmt ".toByteArray())
        out.write(intToByteArrayLE(16))           // subchunk size (PCM)
        out.write(shortToByteArrayLE(1))          // audio format (1 = PCM)
        out.write(shortToByteArrayLE(channels.toShort()))
        out.write(intToByteArrayLE(sampleRate))
        out.write(intToByteArrayLE(byteRate))
        out.write(shortToByteArrayLE(blockAlign.toShort()))
        out.write(shortToByteArrayLE(bitsPerSample.toShort()))

        // data 子块
        out.write("data".toByteArray())
        out.write(intToByteArrayLE(dataSize))
        out.write(pcmData)

        return out.toByteArray()
    }

    /**
     * 根据音频格式选择对应的编码函数。
     * "wav" 时封装 WAV 头（含 RIFF 头），否则直接编码原始 PCM。
     */
    fun toApiBase64(pcmData: ByteArray, format: String = "wav"): String {
        // "WAV" in any case wraps the data with the default 16 kHz mono 16-bit header regardless
        // of the actual format; every other value sends raw PCM.
        return when (format.lowercase()) {
            "wav" -> Base64.getEncoder().encodeToString(pcmToWav(pcmData))
            else   -> Base64.getEncoder().encodeToString(pcmData)
        }
    }

    // ---- 小端序辅助 ----
    private fun intToByteArrayLE(value: Int): ByteArray {
        // Writes the low byte first, so 32000 (0x7D00) becomes 00 7D 00 00.
        return byteArrayOf(
            (value and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(),
            ((value shr 16) and 0xFF).toByte(),
            ((value shr 24) and 0xFF).toByte()
        )
    }

    private fun shortToByteArrayLE(value: Short): ByteArray {
        // Writes the low byte first, so 1 becomes 01 00.
        return byteArrayOf(
            (value.toInt() and 0xFF).toByte(),
            ((value.toInt() shr 8) and 0xFF).toByte()
        )
    }
}
