/*
 * Buffers incoming PCM audio and, after each fixed time window, sends the collected bytes as one
 * WAV-encoded, Base64 JSON request to a synchronous HTTP recognition service. Any non-blank
 * transcript goes to the callback given to start(). feedAudio appends under a lock on the buffer
 * and, once the window has passed, drains the buffer and queues recognition on a single daemon
 * worker, so requests run one at a time in submit order. start() must come first to set the config
 * and callback, and stop() queues the leftover audio before shutting the worker down.
 */
package com.lorririx.voicesummon.recognition

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lorririx.voicesummon.audio.AudioUtils
import com.lorririx.voicesummon.util.ModLogger
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 火山引擎大模型录音文件极速版识别器
 *
 * 按固定时间窗口累积音频，通过同步 HTTP 接口一次性识别。
 *
 * API 端点: POST https://openspeech.bytedance.com/api/v3/auc/bigmodel/recognize/flash
 * 认证: X-Api-Key + Resource-Id: volc.bigasr.auc_turbo
 */
class VolcengineFlashRecognizer : SpeechRecognizer {

    private val logger = ModLogger.getLogger("VolcengineFlash")
    private val gson = Gson()
    /**
     * Gates feedAudio; atomic because start/stop and the audio feeder may run on different
     * threads.
     */
    private val running = AtomicBoolean(false)
    /**
     * Daemon thread, so pending requests don't keep the JVM alive. stop() shuts it down, and a later
     * start() makes a new one.
     */
    private var executor: ExecutorService = newExecutor()

    /**
     * One worker thread means chunks are recognized and reported strictly in the order they were
     * submitted.
     */
    private fun newExecutor(): ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "VoiceSummon-FlashRecognizer").apply { isDaemon = true }
    }

    private var onResultCallback: ((RecognitionResult) -> Unit)? = null
    /**
     * Stays null until start(); recognizeAudio returns without doing anything while it is null.
     */
    private var config: VolcengineConfig? = null
    private val audioBuffer = ByteArrayOutputStream()

    // 累积音频的时间窗口（毫秒），达到此时长后发送识别
    private val chunkDurationMs = 2500L
    /**
     * Reset by start(), so the first window is counted from start rather than from the epoch.
     */
    private var lastSendTime = 0L

    override fun start(config: VolcengineConfig, onResult: (RecognitionResult) -> Unit) {
        this.config = config
        this.onResultCallback = onResult
        // A shut-down executor rejects new tasks, so a restart after stop() needs a fresh one.
        if (executor.isShutdown) executor = newExecutor()
        running.set(true)
        lastSendTime = System.currentTimeMillis()
        logger.info("Flash recognizer started (chunk duration: {}ms)", chunkDurationMs)
    }

    override fun feedAudio(audioData: ByteArray) {
        if (!running.get()) return

        // Shares this lock with the drain below and with stop(), so no write can land between
        // copying and resetting.
        synchronized(audioBuffer) {
            audioBuffer.write(audioData)
        }

        val now = System.currentTimeMillis()
        // The window is only checked when audio arrives. For example, with 100 ms chunks starting
        // at t=0, the feed at t=2500 drains about 25 chunks, and the next drain happens at t=5000.
        if (now - lastSendTime >= chunkDurationMs) {
            lastSendTime = now
            val audioToSend = synchronized(audioBuffer) {
                val data = audioBuffer.toByteArray()
                audioBuffer.reset()
                data
            }
            // Guards against queuing a request when the buffer is empty.
            if (audioToSend.isNotEmpty()) {
                executor.submit { recognizeAudio(audioToSend) }
            }
        }
    }

    override fun stop() {
        running.set(false)
        // 发送剩余音频
        synchronized(audioBuffer) {
            val remaining = audioBuffer.toByteArray()
            audioBuffer.reset()
            if (remaining.isNotEmpty()) {
                // Submitted before shutdown(), which still lets tasks already queued run, so this
                // final chunk is recognized.
                executor.submit { recognizeAudio(remaining) }
            }
        }
        executor.shutdown()
        logger.info("Flash recognizer stopped")
    }

    override fun isRunning(): Boolean = running.get()

    private fun recognizeAudio(audioData: ByteArray) {
        // Copies the config once, so the whole request uses a single consistent value.
        val cfg = config ?: return
        try {
            // 1. PCM -> WAV -> Base64
            val wavData = AudioUtils.pcmToWav(audioData)
            val base64Audio = Base64.getEncoder().encodeToString(wavData)

            // 2. 构造请求体
            val requestBody = mapOf(
                "user" to mapOf("uid" to cfg.apiKey),
                "audio" to mapOf("data" to base64Audio),
                "request" to mapOf("model_name" to "bigmodel")
            )
            val jsonBody = gson.toJson(requestBody)

            // 3. 发送 HTTP POST 请求
            val url = URI(System.getProperty("voicesummon.volcengine.flash.url", "https://openspeech.bytedance.com/api/v3/auc/bigmodel/recognize/flash")).toURL()
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Api-Key", cfg.apiKey)
            connection.setRequestProperty("X-Api-Resource-Id", "volc.bigasr.auc_turbo")
            connection.setRequestProperty("X-Api-Request-Id", UUID.randomUUID().toString())
            connection.setRequestProperty("X-Api-Sequence", "-1")
            connection.doOutput = true
            // 10 s to connect and 15 s to read; a timeout throws and is caught below.
            connection.connectTimeout = 10000
            connection.readTimeout = 15000

            connection.outputStream.use { os ->
                os.write(jsonBody.toByteArray(Charsets.UTF_8))
            }

            // 4. 读取响应头中的状态信息
            val statusCode = connection.responseCode
            // Success needs both HTTP 200 and this service-level status header equal to the
            // expected code; anything else is only logged.
            val responseStatus = connection.getHeaderField("X-Api-Status-Code")
            val responseMessage = connection.getHeaderField("X-Api-Message")
            val logId = connection.getHeaderField("X-Tt-Logid")

            logger.debug("Flash API response: status={}, apiStatus={}, logId={}", statusCode, responseStatus, logId)

            if (statusCode == 200 && responseStatus == "20000000") {
                val responseBody = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val jsonObj = JsonParser.parseString(responseBody).asJsonObject

                // 解析 result.text
                val resultObj = jsonObj.getAsJsonObject("result")
                // A missing result object or text field yields an empty string, and then no result
                // is delivered.
                val text = resultObj?.get("text")?.asString ?: ""

                if (text.isNotBlank()) {
                    // 尝试从 utterances 获取置信度
                    val utterances = resultObj.getAsJsonArray("utterances")
                    // Used when the response carries no word-level scores.
                    var confidence = 0.9f
                    if (utterances != null && utterances.size() > 0) {
                        val firstUtterance = utterances[0].asJsonObject
                        val words = firstUtterance.getAsJsonArray("words")
                        if (words != null && words.size() > 0) {
                            var totalConf = 0f
                            for (wordElem in words) {
                                val word = wordElem.asJsonObject
                                // Only the first utterance's words are averaged, and a missing
                                // score counts as 0.9. For example, scores 0.8, 1.0 and one
                                // missing give (0.8+1.0+0.9)/3 = 0.9.
                                totalConf += word.get("confidence")?.asFloat ?: 0.9f
                            }
                            confidence = totalConf / words.size()
                        }
                    }

                    // Runs on the worker thread, not on the thread that fed the audio.
                    onResultCallback?.invoke(
                        RecognitionResult(
                            text = text.trim(),
                            confidence = confidence,
                            isFinal = true
                        )
                    )
                    logger.debug("Flash recognition result: text='{}', confidence={}", text, confidence)
                }
            } else {
                logger.warn(
                    "Flash API error: status={}, apiStatus={}, message={}",
                    statusCode, responseStatus, responseMessage
                )
            }

            connection.disconnect()

        } catch (e: Exception) {
            // Network and parse failures are logged and swallowed, so one failed chunk does not
            // stop later chunks from being processed.
            logger.error("Flash recognition error: ${e.message}", e)
        }
    }
}
