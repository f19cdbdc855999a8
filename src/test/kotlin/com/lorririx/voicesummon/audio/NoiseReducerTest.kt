package com.lorririx.voicesummon.audio

import java.io.ByteArrayOutputStream
import kotlin.math.PI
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
    }
}
