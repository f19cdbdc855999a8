/*
 * Captures 16 kHz, 16-bit, signed, little-endian mono PCM from a microphone on a daemon thread and
 * hands each chunk to a callback. start opens a line on the chosen mixer or the system default,
 * then launches captureLoop. The loop reads into a shared buffer, copies the bytes, runs them
 * through the optional NoiseReducer, updates the RMS volume and calls onAudioData. If a read
 * returns nothing or throws while running, tryReconnect reopens the same mixer. stop clears the
 * running flag, which every loop checks, and then closes the line; the companion enumerates
 * input-capable mixers.
 */
package com.lorririx.voicesummon.audio

import com.lorririx.voicesummon.util.ModLogger
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.TargetDataLine
import kotlin.math.sqrt

/**
 * onAudioData runs on the capture thread and gets a fresh array for each chunk; an exception it
 * throws is caught by captureLoop and treated like a line error, which triggers a reconnect.
 */
class AudioCaptureManager(
    private val onAudioData: (ByteArray) -> Unit,
    noiseReductionEnabled: Boolean = false,
    noiseReductionStrength: Int = 2
) {
    private val logger = ModLogger.getLogger("AudioCapture")
    private val audioFormat = AudioFormat(
        16000f,  // sample rate
        16,      // sample size in bits
        1,       // channels (mono)
        true,    // signed
        false    // little endian
    )

    private var targetDataLine: TargetDataLine? = null
    private var captureThread: Thread? = null

    @Volatile
    private var running = false

    /** 当前音量（RMS），0.0 ~ 1.0 */
    @Volatile
    var currentVolume: Float = 0f
        private set

    /**
     * At 16000 samples/s × 2 bytes, 6400 bytes hold 3200 samples, about 200 ms per read; the
     * line's internal buffer is opened at twice this, 12800 bytes.
     */
    private val bufferSize = 6400
    /**
     * Only the capture thread writes this buffer, and it is reused on every read, so each chunk is
     * copied before leaving the loop.
     */
    private val buffer = ByteArray(bufferSize)

    /** 用户选择的麦克风（null = 系统默认） */
    private var selectedMixer: Mixer? = null

    /** 噪声抑制器实例（null = 未启用） */
    @Volatile
    private var noiseReducer: NoiseReducer? = null

    init {
        // log = false keeps construction silent; strength is still clamped there.
        setNoiseReduction(noiseReductionEnabled, noiseReductionStrength, log = false)
    }

    /**
     * 运行时切换降噪开关和档位。随时调用，下一个音频帧立即生效。
     */
    fun setNoiseReduction(enabled: Boolean, strength: Int = 2, log: Boolean = true) {
        // Strength is clamped to 1..3, so 0 becomes 1 and 5 becomes 3; an existing reducer is
        // updated in place and keeps its state.
        if (enabled) {
            val s = strength.coerceIn(1, 3)
            if (noiseReducer == null) {
                noiseReducer = NoiseReducer(s).also { it.enabled = true }
                if (log) logger.info("Noise reduction ENABLED (strength={})", s)
            } else {
                noiseReducer?.enabled = true
                noiseReducer?.strength = s
                if (log) logger.info("Noise reduction updated (strength={})", s)
            }
        } else {
            // Disabling drops the reducer entirely, so enabling again builds a fresh one with no
            // state.
            if (noiseReducer != null) {
                noiseReducer = null
                if (log) logger.info("Noise reduction DISABLED")
            }
        }
    }

    /**
     * Both report off / 0 whenever no reducer exists.
     */
    val isNoiseReductionEnabled: Boolean
        get() = noiseReducer?.enabled ?: false

    val noiseReductionStrength: Int
        get() = noiseReducer?.strength ?: 0

    fun start() = start(null)

    /**
     * 启动音频采集
     * @param mixer 指定麦克风，null = 使用系统默认麦克风
     */
    fun start(mixer: Mixer?) {
        // A second start while running is ignored, including its mixer argument.
        if (running) {
            logger.warn("Audio capture already running")
            return
        }
        try {
            // Remembered so tryReconnect reopens the same device.
            selectedMixer = mixer
            targetDataLine = openLine(mixer)
            targetDataLine?.start()
            // 启动时重置降噪缓冲，清除上次会话的残留状态
            noiseReducer?.reset()
            // Set before the thread starts so the loop's first condition check passes.
            running = true

            captureThread = Thread({ captureLoop() }, "VoiceSummon-AudioCapture").apply {
                isDaemon = true
                start()
            }
            val mixerName = selectedMixer?.mixerInfo?.name ?: "default"
            val mixerDesc = selectedMixer?.mixerInfo?.description ?: ""
            logger.info("Audio capture started. Format: 16kHz, 16bit, mono, mixer: {} (desc: {})", mixerName, mixerDesc)

            // 打印所有可用麦克风以供调试
            val allMics = listMicrophones().map { it.mixerInfo.name }
            logger.info("Available microphones ({}): {}", allMics.size, allMics)
        } catch (e: Exception) {
            logger.error("Failed to start audio capture: ${e.message}", e)
            running = false
        }
    }

    fun stop() {
        // Clearing running first makes captureLoop and tryReconnect exit; the interrupt cuts short
        // tryReconnect's sleep, and stopping and closing the line releases a blocked read.
        running = false
        try {
            captureThread?.interrupt()
            targetDataLine?.stop()
            targetDataLine?.close()
        } catch (e: Exception) {
            logger.warn("Error stopping audio capture: ${e.message}")
        }
        targetDataLine = null
        captureThread = null
        logger.info("Audio capture stopped")
    }

    val isRunning: Boolean get() = running

    private fun captureLoop() {
        var firstRead = true
        var totalBytes = 0L
        logger.debug("Audio capture loop started")
        // Ends on stop, interrupt, a null line, or a failed reconnect.
        while (running && !Thread.currentThread().isInterrupted) {
            val line = targetDataLine ?: break
            try {
                // Blocks until the 6400-byte buffer is full or the line is stopped or closed,
                // which returns a shorter count.
                val bytesRead = line.read(buffer, 0, buffer.size)
                if (bytesRead > 0) {
                    totalBytes += bytesRead
                    // 复制一份原始数据
                    val rawData = buffer.copyOf(bytesRead)
                    // 噪声抑制处理（若启用）
                    val processedData = noiseReducer?.process(rawData) ?: rawData
                    // 用处理后的数据计算音量
                    currentVolume = calculateRms(processedData, processedData.size)
                    if (firstRead) {
                        firstRead = false
                        logger.info("Audio capture reading data. First chunk size: {} bytes, noiseReducer: {}",
                            bytesRead, noiseReducer?.let { "ON(strength=${it.strength})" } ?: "OFF")
                    }
                    // Volume and callback both use the noise-reduced bytes, so the level matches
                    // what listeners receive.
                    onAudioData(processedData)
                } else if (running) {
                    // A line that closes on its own returns 0 at once rather than blocking.
                    logger.warn("Audio line closed (bytesRead={}). Attempting reconnect...", bytesRead)
                    // A zero read while stopping skips this branch, and the loop condition then
                    // ends the loop.
                    if (tryReconnect()) {
                        continue
                    } else {
                        break
                    }
                }
            } catch (e: InterruptedException) {
                break
            } catch (e: Exception) {
                // Errors after stop end the loop without reconnecting.
                if (running) {
                    logger.error("Audio capture error, attempting reconnect: ${e.message}")
                    if (tryReconnect()) {
                        continue
                    }
                }
                break
            }
        }
        logger.info("Audio capture loop ended. Total bytes read: {}", totalBytes)
    }

    /**
     * 尝试重新连接音频输入线路，每次失败后等待 1 秒再重试。
     * @return true 重连成功，false 放弃（或已停止）
     */
    private fun tryReconnect(): Boolean {
        // The old line is closed quietly; close failures are irrelevant since it is replaced.
        try { targetDataLine?.stop(); targetDataLine?.close() } catch (_: Exception) {}
        // Each failure sleeps 1 s before the attempt check, so giving up takes 15 attempts and
        // about 15 s of waiting.
        val maxAttempts = 15
        var attempt = 1

        while (true) {
            if (!running) return false
            try {
                val newLine = openLine(selectedMixer)
                newLine.start()
                targetDataLine = newLine
                // A stop() during the reopening finds no line to close, so the new one is closed here.
                if (!running) { newLine.close(); return false }
                // Clears the level left from the dead line until new data arrives.
                currentVolume = 0f
                logger.info("Audio capture reconnected successfully (attempt {}/{})", attempt, maxAttempts)
                return true
            } catch (e: Exception) {
                logger.warn("Audio reconnect attempt {}/{} failed: {}", attempt, maxAttempts, e.message)
                try {
                    Thread.sleep(1000L)
                } catch (_: InterruptedException) {
                    // An interrupt from stop during the wait abandons reconnecting.
                    return false
                }
                if (attempt == maxAttempts) {
                    logger.error("Audio reconnect failed after {} attempts. Giving up.", maxAttempts)
                    return false
                }
                attempt++
            }
        }
    }

    /**
     * 打开音频输入线路。指定 mixer 时尝试用它，如果格式不支持则回退到默认。
     */
    private fun openLine(mixer: Mixer?): TargetDataLine {
        // A mixer that cannot supply a TargetDataLine falls back to the system default line for
        // this format.
        val dataLine: TargetDataLine = if (mixer != null) {
            try {
                mixer.getLine(Line.Info(TargetDataLine::class.java)) as TargetDataLine
            } catch (e: Exception) {
                logger.warn("Failed to open selected mixer '{}', falling back to default: {}", mixer.mixerInfo.name, e.message)
                AudioSystem.getTargetDataLine(audioFormat)
            }
        } else {
            AudioSystem.getTargetDataLine(audioFormat)
        }
        try {
            // If the line rejects the format, it is closed and a default line is opened instead; a
            // failure there propagates to start's catch or to the next reconnect attempt.
            dataLine.open(audioFormat, bufferSize * 2)
        } catch (e: Exception) {
            logger.warn("Failed to open line with format, opening default: {}", e.message)
            try { dataLine.close() } catch (_: Exception) {}
            val fallback = AudioSystem.getTargetDataLine(audioFormat)
            fallback.open(audioFormat, bufferSize * 2)
            return fallback
        }
        return dataLine
    }

    /**
     * Pairs bytes little-endian into signed 16-bit samples and ignores an odd trailing byte;
     * toShort keeps the sign, so FF FF gives −1. Constant samples of 0x4000 (16384) give an RMS of
     * 16384, which becomes 16384/32768 = 0.5, and full-scale −32768 maps to 1.0.
     */
    private fun calculateRms(audioData: ByteArray, length: Int): Float {
        if (length < 2) return 0f
        var sum = 0L
        var count = 0
        // 小端序：高位字节在 data[i+1]，低位字节在 data[i]
        var i = 0
        while (i < length - 1) {
            val sample = ((audioData[i + 1].toInt() shl 8) or (audioData[i].toInt() and 0xff)).toShort().toLong()
            sum += sample * sample
            count++
            i += 2
        }
        if (count == 0) return 0f
        val rms = sqrt(sum.toDouble() / count)
        // 归一化到 0~1 范围（16位有符号：满量程 32768）
        return (rms / 32768.0).toFloat().coerceIn(0f, 1f)
    }

    companion object {
        /**
         * Keeps only the first mixer for each name, in AudioSystem order, so the index lookup
         * below relies on that order staying the same between calls.
         */
        fun listMicrophones(): List<Mixer> {
            val result = mutableListOf<Mixer>()
            val seenNames = linkedSetOf<String>()
            for (info in AudioSystem.getMixerInfo()) {
                val name = info.name
                val mixer = AudioSystem.getMixer(info)
                if (supportsInput(mixer) && seenNames.add(name)) {
                    result.add(mixer)
                }
            }
            return result
        }

        /**
         * A mixer that throws while being queried is treated as having no input.
         */
        private fun supportsInput(mixer: Mixer): Boolean {
            return try {
                mixer.isLineSupported(Line.Info(TargetDataLine::class.java))
            } catch (_: Exception) { false }
        }

        /**
         * 根据索引获取麦克风，越界时返回 null
         */
        fun getMicrophoneByIndex(index: Int): Mixer? {
            // Re-enumerates on every call rather than caching.
            val mics = listMicrophones()
            return if (index in mics.indices) mics[index] else null
        }

        /**
         * 根据名称匹配麦克风：先精确匹配，再忽略大小写模糊匹配
         */
        fun getMicrophoneByName(name: String): Mixer? {
            if (name.isBlank()) return null
            val microphones = listMicrophones()
            // An exact name wins; otherwise the first case-insensitive substring match counts, so
            // "usb" finds "USB Audio Device".
            return microphones.firstOrNull { it.mixerInfo.name == name }
                ?: microphones.firstOrNull { it.mixerInfo.name.contains(name, ignoreCase = true) }
        }
    }
}
