/*
 * Removes steady background noise from a stream of 16-bit little-endian PCM by spectral
 * subtraction. process turns bytes into samples and gathers them into 256-sample frames that
 * advance by 128. processFrame windows each frame, transforms it with the private radix-2
 * FastFourierTransform, scales every bin down by the noise estimate, transforms back and
 * overlap-adds 128 finished samples into outputBuffer. Buffers, the noise model and the previous
 * tail persist between calls, so calls must carry one continuous stream, and reset clears them
 * before the next.
 */
package com.lorririx.voicesummon.audio

import com.lorririx.voicesummon.util.ModLogger
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 实时降噪处理器 — 使用频谱减法（Spectral Subtraction）算法。
 *
 * 原理：
 * 1. 在语音开始时采集前约 0.2s 作为"噪声样本"，计算其频谱
 * 2. 对后续音频帧做 FFT，减去估计的噪声频谱
 * 3. IFFT 还原为时域信号
 * 4. 重叠相加平滑过渡
 *
 * 算法参数通过 [strength] 调节减法系数（1~3）。
 *
 * @param strength 降噪强度 1~3
 * @param sampleRate 采样率
 */
class NoiseReducer(strength: Int = 2, private val sampleRate: Int = 16000) {

    private val logger = ModLogger.getLogger("NoiseReducer")

    companion object {
        // FFT 参数
        private const val FRAME_SIZE = 256       // 帧长（点数），16ms @ 16kHz
        // Each frame moves input on by 128 samples and emits exactly 128, so after the first frame
        // the output trails the input by 128 samples.
        private const val HOP_SIZE = FRAME_SIZE / 2  // 50% 重叠

        // 噪声估计参数
        private const val NOISE_INIT_FRAMES = 20     // 初始噪声采集帧数（~0.2s）
        // A noise frame updates each bin as 0.9 × old + 0.1 × new.
        private const val NOISE_UPDATE_ALPHA = 0.9f  // 噪声更新平滑系数
        // With mean noise power 0.01, a frame averaging 0.011 counts as noise and one at 0.013
        // does not.
        private const val LOW_ENERGY_RATIO = 1.2f    // 低于噪声 ×1.2 判定为纯噪声
    }

    /** 降噪强度 1~3，越高减法越激进 */
    var strength: Int = strength.coerceIn(1, 3)
        set(value) {
            // Values are clamped, so 5 becomes 3, and only a real change is logged; the
            // constructor value is clamped by the initializer, which bypasses this setter.
            val clamped = value.coerceIn(1, 3)
            if (clamped != field) {
                logger.info("NoiseReducer strength changed: {} → {}", field, clamped)
                field = clamped
            }
        }

    /** 是否启用降噪 */
    var enabled: Boolean = true

    // ── 内部状态 ──
    private val fft = FastFourierTransform(FRAME_SIZE)
    /**
     * Used both before the FFT and after the IFFT, and scaled so the pair blends to about unit
     * gain.
     */
    private val hannWindow = createHannWindow(FRAME_SIZE)

    /** 输入缓冲区（累积样本） */
    private val inputBuffer = ShortArray(FRAME_SIZE * 4)
    /**
     * Valid samples at the front of inputBuffer; it is below FRAME_SIZE after every process call.
     */
    private var inputPos = 0

    /** 输出缓冲区（按需扩容） */
    private val outputOverlap = FloatArray(FRAME_SIZE)
    /**
     * Finished samples not yet returned, counted by outputPos; processFrame swaps in a doubled
     * copy when 128 more would not fit.
     */
    private var outputBuffer = ShortArray(FRAME_SIZE * 4)
    private var outputPos = 0

    /** 估计噪声功率谱 */
    private val noisePower = FloatArray(FRAME_SIZE)
    /**
     * Counts down from 20 while the first frames are averaged; at zero the gated update takes
     * over.
     */
    private var initNoiseFramesLeft = NOISE_INIT_FRAMES

    /** 最近一帧时域信号，供 IFFT 重叠相加 */
    private var previousFrameTail: FloatArray? = null

    init {
        logger.info(
            "NoiseReducer initialized. strength={}, sampleRate={}, frameSize={} ({}ms), hopSize={} ({}ms)",
            this.strength, sampleRate, FRAME_SIZE, FRAME_SIZE * 1000f / sampleRate,
            HOP_SIZE, HOP_SIZE * 1000f / sampleRate
        )
    }

    /**
     * 处理一段 PCM 数据。
     *
     * 注意：该方法是有状态的——内部维护噪声估计和重叠相加状态。
     * 多次调用应连续传入录音的音频流。
     *
     * @param pcmBytes 原始 16-bit LE PCM 数据
     * @return 降噪后的 PCM 数据（长度与输入一致或更短，取决于缓冲）
     */
    fun process(pcmBytes: ByteArray): ByteArray {
        // The same array comes back and no buffered state changes, so samples already held stay
        // for a later enabled call.
        if (!enabled || pcmBytes.isEmpty()) return pcmBytes

        // Convert bytes to shorts
        val samples = pcmToShorts(pcmBytes)
        var samplePos = 0
        val inputLen = samples.size

        while (samplePos < inputLen) {
            // Fill input buffer
            val remaining = inputBuffer.size - inputPos
            // Copies at most the free space; the inner loop frees space, and the outer loop
            // repeats until all of this call's samples are stored.
            val toCopy = minOf(inputLen - samplePos, remaining)
            System.arraycopy(samples, samplePos, inputBuffer, inputPos, toCopy)
            samplePos += toCopy
            inputPos += toCopy

            // Process complete frames
            while (inputPos >= FRAME_SIZE) {
                val frame = inputBuffer.copyOfRange(0, FRAME_SIZE)
                processFrame(frame)
                // Shift buffer
                System.arraycopy(inputBuffer, HOP_SIZE, inputBuffer, 0, inputPos - HOP_SIZE)
                inputPos -= HOP_SIZE
            }
        }

        // Collect output
        val outputLen = minOf(outputPos, inputLen)
        // The result holds the outputLen samples ready now, so it is shorter than the input while the
        // first frame is still buffering.
        val outSamples = ShortArray(outputLen)
        System.arraycopy(outputBuffer, 0, outSamples, 0, outputLen)
        // If we have fewer output samples than input (due to buffering), keep the rest for next call
        if (outputLen < outputPos) {
            // Samples beyond this call's input length wait for a later call; 384 ready with 256
            // input returns 256 and keeps 128.
            System.arraycopy(outputBuffer, outputLen, outputBuffer, 0, outputPos - outputLen)
            outputPos -= outputLen
        } else {
            outputPos = 0
        }

        return shortsToPcm(outSamples)
    }

    // ── 内部处理方法 ──

    /**
     * 处理一帧音频（FRAME_SIZE 点）。
     *
     * 步骤：
     * 1. 加窗（Hann window）
     * 2. FFT → 频谱
     * 3. 估计噪声功率谱（前 0.2s 或低能量帧更新）
     * 4. 频谱减法：S = max(|X|² - α·|N|², β·|N|²)
     * 5. 相位保持 + IFFT 还原
     * 6. 重叠相加输出
     */
    private fun processFrame(frameShorts: ShortArray) {
        // Convert to float
        val x = FloatArray(FRAME_SIZE)
        for (i in 0 until FRAME_SIZE) {
            x[i] = frameShorts[i] / 32768f
        }

        // Apply analysis window
        val windowed = FloatArray(FRAME_SIZE)
        for (i in 0 until FRAME_SIZE) {
            windowed[i] = x[i] * hannWindow[i]
        }

        // FFT
        val spectrum = fft.forward(windowed)
        val mag = FloatArray(FRAME_SIZE)
        val power = FloatArray(FRAME_SIZE) // 功率谱 |X|²
        var frameEnergy = 0f

        // The spectrum is interleaved, bin i at 2i (re) and 2i+1 (im).
        for (i in 0 until FRAME_SIZE) {
            val re = spectrum[2 * i]
            val im = spectrum[2 * i + 1]
            power[i] = re * re + im * im
            mag[i] = sqrt(power[i])
            frameEnergy += power[i]
        }

        // The mean power per bin, on the same scale as the mean of noisePower it is compared with.
        frameEnergy /= FRAME_SIZE

        // ── 噪声估计 ──
        if (initNoiseFramesLeft > 0) {
            // 初始采集阶段：所有帧都认为是噪声（用户刚开始说话，前 0.2s 通常是环境音）
            for (i in 0 until FRAME_SIZE) {
                // Dividing by 20 makes noisePower the plain mean of the first 20 frames; until
                // then its partial sum is already used by the subtraction below.
                noisePower[i] += power[i] / NOISE_INIT_FRAMES
            }
            initNoiseFramesLeft--
            if (initNoiseFramesLeft == 0) {
                logger.info("Noise estimation complete. Initial noise floor (avg power): {}",
                    "%.6f".format(noisePower.average().toFloat()))
            }
        } else {
            // 后续阶段：只有能量低于噪声阈值的帧才更新噪声模型
            val avgNoisePower = noisePower.average().toFloat()
            // Louder frames leave the model alone, so speech stays out of it; if the first 20
            // frames were all zero, the model stays zero for good.
            if (avgNoisePower > 0 && frameEnergy < avgNoisePower * LOW_ENERGY_RATIO) {
                // 是噪声帧 → 用指数平滑更新噪声模型
                for (i in 0 until FRAME_SIZE) {
                    noisePower[i] = noisePower[i] * NOISE_UPDATE_ALPHA +
                        power[i] * (1 - NOISE_UPDATE_ALPHA)
                }
            }
        }

        // ── 频谱减法 ──
        // alpha = 过减因子（强度越高，降噪越强），beta = 频谱下限（防止音乐噪声）
        val alpha = when (strength) {
            1 -> 1.5f
            2 -> 2.2f
            3 -> 3.0f
            else -> 2.2f
        }
        // The setter keeps strength in 1..3, so the else branches are never taken.
        val beta = when (strength) {
            1 -> 0.05f
            2 -> 0.03f
            3 -> 0.02f
            else -> 0.03f
        }

        // At strength 2, a bin with power 10 and noise 2 keeps 10 − 4.4 = 5.6, so its magnitude
        // drops from about 3.16 to 2.37, a gain near 0.75.
        for (i in 0 until FRAME_SIZE) {
            // A bin without a noise estimate keeps gain 1.
            if (noisePower[i] <= 0) continue

            // 减去噪声功率
            var signalPower = power[i] - alpha * noisePower[i]
            // 频谱下限
            val floor = beta * beta * noisePower[i]
            // The floor is beta² × noise, 0.0009 × noise at strength 2, so an over-subtracted bin
            // is not driven to silence.
            if (signalPower < floor) signalPower = floor

            // 恢复幅度谱（保留原始相位）
            val newMag = sqrt(signalPower)
            // Capped at 1, so no bin is boosted; a near-zero magnitude gets gain 0 instead of a
            // division by a tiny value.
            val gain = if (mag[i] > 1e-8f) {
                (newMag / mag[i]).coerceIn(0f, 1f)
            } else {
                0f
            }

            // The same factor on both parts changes magnitude and keeps phase.
            spectrum[2 * i] *= gain
            spectrum[2 * i + 1] *= gain
        }

        // IFFT
        val reconstructed = fft.inverse(spectrum)

        // Apply synthesis window
        for (i in 0 until FRAME_SIZE) {
            reconstructed[i] *= hannWindow[i]
        }

        // Overlap-add. The buffer grows when full, so every produced sample is kept.
        if (outputPos + HOP_SIZE > outputBuffer.size) outputBuffer = outputBuffer.copyOf(outputBuffer.size * 2)
        // This frame's first half plus the previous frame's second half gives the finished audio
        // for these 128 positions.
        if (previousFrameTail != null) {
            val tail = previousFrameTail!!
            for (i in 0 until HOP_SIZE) {
                val outputSample = reconstructed[i] + tail[i]
                // Saturate to short
                val clamped = (outputSample * 32768f).toInt().coerceIn(-32768, 32767).toShort()
                // toInt truncates toward zero, then the clamp saturates: 1.2 × 32768 = 39321
                // becomes 32767.
                outputBuffer[outputPos++] = clamped
            }
        } else {
            // First frame: just output first HOP_SIZE samples
            for (i in 0 until HOP_SIZE) {
                // With no tail yet, these first 128 samples carry a single window's weight.
                val clamped = (reconstructed[i] * 32768f).toInt().coerceIn(-32768, 32767).toShort()
                outputBuffer[outputPos++] = clamped
            }
        }

        // Save tail for next frame
        previousFrameTail = reconstructed.copyOfRange(HOP_SIZE, FRAME_SIZE)
    }

    /**
     * 重置处理器状态（新录音开始时调用）。
     */
    fun reset() {
        // The next stream re-learns noise from its own first 20 frames; strength, enabled and
        // buffer sizes are kept.
        inputPos = 0
        outputPos = 0
        initNoiseFramesLeft = NOISE_INIT_FRAMES
        previousFrameTail = null
        for (i in 0 until FRAME_SIZE) {
            noisePower[i] = 0f
        }
        for (i in 0 until FRAME_SIZE) {
            outputOverlap[i] = 0f
        }
        logger.info("NoiseReducer state reset")
    }

    // ── 工具方法 ──

    private fun createHannWindow(n: Int): FloatArray {
        val window = FloatArray(n)
        for (i in 0 until n) {
            // Uses n − 1 in the denominator, so both ends are exactly 0.
            window[i] = (0.5 * (1.0 - cos(2.0 * PI * i / (n - 1)))).toFloat()
        }
        // 归一化使窗函数重叠相加总和接近 1
        var sum = 0f
        for (w in window) sum += w * w
        // For n = 256 the squared sum is 95.625, giving a factor of about 1.157 and a new squared
        // sum of n/2; with two windows per frame and 50% overlap, the weights add to about 1.
        val normFactor = sqrt(n / (2f * sum))
        for (i in 0 until n) window[i] *= normFactor
        return window
    }

    private fun pcmToShorts(bytes: ByteArray): ShortArray {
        // A trailing odd byte is ignored because size / 2 rounds down.
        val out = ShortArray(bytes.size / 2)
        for (i in out.indices) {
            // The low byte is masked to 0..255 while the high byte keeps its sign, so 0xFF, 0xFF
            // gives −1.
            val lo = bytes[2 * i].toInt() and 0xFF
            val hi = bytes[2 * i + 1].toInt()
            out[i] = ((hi shl 8) or lo).toShort()
        }
        return out
    }

    private fun shortsToPcm(shorts: ShortArray): ByteArray {
        val out = ByteArray(shorts.size * 2)
        for (i in shorts.indices) {
            val s = shorts[i].toInt()
            out[2 * i] = (s and 0xFF).toByte()
            out[2 * i + 1] = ((s shr 8) and 0xFF).toByte()
        }
        return out
    }

    // ── FFT 实现（Cooley-Tukey radix-2） ──

    /**
     * 简单的 FFT 实现，n 必须是 2 的幂。
     * 支持前向和逆向变换。
     */
    private class FastFourierTransform(private val n: Int) {
        private val log2n: Int
        private val reverse: IntArray

        init {
            var tmp = n
            var log = 0
            // Counts halvings, so n = 256 gives log2n = 8.
            while (tmp > 1) { tmp = tmp shr 1; log++ }
            log2n = log

            // 预计算位反转表
            reverse = IntArray(n) { i -> i.reverseBits(log2n) }
        }

        /**
         * 前向 FFT：输入实信号，输出长度为 2n 的复数数组 [re0, im0, re1, im1, ...]
         */
        fun forward(x: FloatArray): FloatArray {
            require(x.size == n)
            val out = FloatArray(2 * n)
            for (i in 0 until n) {
                // Each sample goes to its bit-reversed slot, the order the in-place butterflies
                // expect; with 8 bits, index 1 goes to 128.
                out[2 * reverse[i]] = x[i]
                out[2 * reverse[i] + 1] = 0f
            }
            // −1 gives e^(−iθ) twiddles; inverse passes +1 for the conjugate.
            butterfly(out, -1f)
            return out
        }

        /**
         * 逆向 FFT：输入复数数组（长度 2n），输出实信号。
         * 自动进行 /n 归一化。
         */
        fun inverse(X: FloatArray): FloatArray {
            require(X.size == 2 * n)
            // Works on a copy, in bit-reversed order as the butterflies need, so the caller's spectrum
            // array is not modified.
            val x = FloatArray(2 * n)
            for (i in 0 until n) {
                x[2 * reverse[i]] = X[2 * i]
                x[2 * reverse[i] + 1] = X[2 * i + 1]
            }
            butterfly(x, 1f)
            val out = FloatArray(n)
            for (i in 0 until n) {
                // Keeps only the real part and divides by n, since neither pass normalizes
                // otherwise.
                out[i] = x[2 * i] / n
            }
            return out
        }

        private fun butterfly(data: FloatArray, direction: Float) {
            // Block length doubles from 2 to n, each stage merging two half-size transforms
            // already in place.
            var len = 2
            while (len <= n) {
                val half = len shr 1
                val angle = 2.0 * PI / len
                val wRe = cos(angle).toFloat()
                val wIm = (direction * sin(angle)).toFloat()

                for (i in 0 until n step len) {
                    var curRe = 1f
                    var curIm = 0f
                    for (j in 0 until half) {
                        val i1 = 2 * (i + j)
                        val i2 = 2 * (i + j + half)
                        val tRe = curRe * data[i2] - curIm * data[i2 + 1]
                        val tIm = curRe * data[i2 + 1] + curIm * data[i2]

                        // data[i2] is written from the old data[i1] before data[i1] changes, so
                        // both results use pre-stage values.
                        data[i2] = data[i1] - tRe
                        data[i2 + 1] = data[i1 + 1] - tIm
                        data[i1] = data[i1] + tRe
                        data[i1 + 1] = data[i1 + 1] + tIm

                        // Multiplies by w to reach the next twiddle instead of calling cos and sin
                        // per element.
                        val nextRe = curRe * wRe - curIm * wIm
                        val nextIm = curRe * wIm + curIm * wRe
                        curRe = nextRe
                        curIm = nextIm
                    }
                }
                len = len shl 1
            }
        }

        /** 将低 [bits] 位按位反转 */
        private fun Int.reverseBits(bits: Int): Int {
            // Pushes low bits in reversed order; with bits = 8, 3 (00000011) becomes 192
            // (11000000).
            var x = this
            var y = 0
            for (j in 0 until bits) {
                y = (y shl 1) or (x and 1)
                x = x shr 1
            }
            return y
        }
    }
}
