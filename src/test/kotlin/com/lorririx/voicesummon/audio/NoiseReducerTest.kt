package com.lorririx.voicesummon.audio

import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class NoiseReducerTest {

    @Test
    fun `every processed sample of 3200-sample chunks comes back`() {
        val reducer = NoiseReducer(2)
        val out = ByteArrayOutputStream()
        // 1 s of silence, then 1 s of a steady 440 Hz tone, in the chunks AudioCaptureManager hands over.
        for (chunk in 0 until 10) {
            val pcm = ByteArray(6400)
            for (i in 0 until 3200) {
                val n = chunk * 3200 + i
                val sample = if (n < 16000) 0 else (8000 * sin(2 * PI * 440 * n / 16000)).toInt()
                pcm[2 * i] = sample.toByte()
                pcm[2 * i + 1] = (sample shr 8).toByte()
            }
            out.write(reducer.process(pcm))
        }
        val samples = out.toByteArray()
        assertTrue(samples.size / 2 in 32000 - 256..32000, "returned ${samples.size / 2} samples")
        // Past the silence and the frame's delay the tone goes on: zeros only where it crosses zero, never a run.
        var run = 0
        var longest = 0
        for (i in 16000 + 256 until samples.size / 2) {
            run = if (samples[2 * i] == 0.toByte() && samples[2 * i + 1] == 0.toByte()) run + 1 else 0
            longest = maxOf(longest, run)
        }
        assertTrue(longest <= 3, "a run of $longest zero samples in the tone")
        // With no noise heard in the silence nothing is taken away, so the tone comes back as a 440 Hz tone.
        var sinPart = 0.0
        var cosPart = 0.0
        var energy = 0.0
        for (i in 16000 + 256 until samples.size / 2) {
            val x = ((samples[2 * i + 1].toInt() shl 8) or (samples[2 * i].toInt() and 0xFF)).toShort().toDouble()
            sinPart += x * sin(2 * PI * 440 * i / 16000)
            cosPart += x * cos(2 * PI * 440 * i / 16000)
            energy += x * x
        }
        val share = 2 * (sinPart * sinPart + cosPart * cosPart) / (samples.size / 2 - 16256) / energy
        assertTrue(share > 0.9, "440 Hz holds $share of the output's energy")
    }
}
