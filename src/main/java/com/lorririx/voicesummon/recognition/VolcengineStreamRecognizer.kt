/*
 * Streams raw audio to a speech-recognition service over a Java WebSocket, using a framed binary
 * protocol, and delivers the recognized text to a callback. start stores the config and callback,
 * launches a sender thread and opens the socket. When the socket opens, the listener sends a
 * gzip-compressed JSON setup request, marks the session initialized and starts a 10-second ping.
 * feedAudio only frames chunks into a bounded queue, which the sender thread drains once the
 * session is initialized, and sendLock keeps every send, ping and close one at a time. Incoming
 * frames are parsed into results or errors, and a close or error while running schedules delayed
 * reconnects up to a fixed limit.
 */
package com.lorririx.voicesummon.recognition

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorririx.voicesummon.util.ModLogger
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * 火山引擎豆包 ASR 流式语音识别器（WebSocket 协议）
 *
 * 使用二进制协议进行通信，实现流式音频识别。
 * 支持自动重连（最多 5 次，每次间隔 3 秒）和 10 秒心跳保活。
 */
class VolcengineStreamRecognizer : SpeechRecognizer {

    private val logger = ModLogger.getLogger("VolcengineStream")
    private val gson = Gson()
    private val httpClient = HttpClient.newHttpClient()
    /**
     * Cleared by stop and when reconnects run out; the sender loop, the connect callback, the
     * listener and the reconnect task all check it before acting.
     */
    private val running = AtomicBoolean(false)
    /**
     * Set by onOpen and by a successful connect callback, and cleared by stop and by onClose for
     * the current socket; the sender reads it once per loop pass.
     */
    private var webSocket: WebSocket? = null
    private var onResultCallback: ((RecognitionResult) -> Unit)? = null
    private var config: VolcengineConfig? = null
    /**
     * Sent as a connect-id header; start and each scheduled reconnect make a fresh UUID, so each
     * connection attempt carries its own id.
     */
    private var connectId = ""
    /**
     * These three counters are reset by start and used only in log lines: chunks queued by
     * feedAudio, frames actually sent, and server results whose text was blank.
     */
    private val audioQueuedCount = AtomicLong(0)
    private val audioSentCount = AtomicLong(0)
    private val emptyResultCount = AtomicLong(0)

    private var heartbeatExecutor: ScheduledExecutorService? = null
    /**
     * Incremented by each scheduled reconnect and reset by start and by every successful connect,
     * so the limit applies to consecutive failures only.
     */
    private var reconnectAttempts = 0
    private val maxReconnectAttempts = 5
    private val reconnectDelayMs = 3000L
    /**
     * Upper bound on queued frames; once the queue holds this many, feedAudio drops the new chunk
     * rather than an old one.
     */
    private val MAX_BUFFER_CHUNKS = 500
    /**
     * Every joined send uses this timeout, so a stalled send throws after 5 seconds instead of
     * holding sendLock indefinitely.
     */
    private val sendTimeoutMs = 5000L

    // 互斥锁：确保只有一个线程在 sendBinary
    private val sendLock = ReentrantLock()

    // 音频发送队列 + 专用发送线程
    private val audioSendQueue = LinkedBlockingQueue<ByteBuffer>()
    private var sendWorker: Thread? = null
    /**
     * True only after onOpen has sent the setup request, until the next close, error or stop; the
     * sender waits on it so no audio goes out ahead of the setup request.
     */
    @Volatile private var initialized = false

    // 重连调度器
    private val reconnecting = AtomicBoolean(false)
    private var reconnectExecutor: ScheduledExecutorService? = null

    companion object {
        /**
         * Shared by all instances: incremented on each accepted connect, decremented in onClose
         * without going below zero, and used only for logging.
         */
        private val activeConnections = AtomicInteger(0)

        /**
         * Four-bit protocol field values; generateHeader packs them in pairs into the high and low
         * nibbles of the header bytes.
         */
        private const val PROTOCOL_VERSION = 0b0001
        private const val DEFAULT_HEADER_SIZE = 0b0001
        private const val FULL_CLIENT_REQUEST = 0b0001
        private const val AUDIO_ONLY_REQUEST = 0b0010
        private const val FULL_SERVER_RESPONSE = 0b1001
        private const val SERVER_ERROR_RESPONSE = 0b1111
        private const val NO_SEQUENCE = 0
        private const val NEG_SEQUENCE = 0b0010
        private const val NO_SERIALIZATION = 0
        private const val JSON_SERIALIZATION = 0b0001
        private const val NO_COMPRESSION = 0
        private const val GZIP_COMPRESSION = 0b0001
    }

    /**
     * Resets the per-session state before running is set, so the new sender thread never sees
     * stale counters or leftover audio. connect is asynchronous, so start returns before the
     * socket opens.
     */
    override fun start(config: VolcengineConfig, onResult: (RecognitionResult) -> Unit) {
        this.config = config
        this.onResultCallback = onResult
        this.connectId = UUID.randomUUID().toString()
        this.reconnectAttempts = 0
        this.initialized = false
        audioQueuedCount.set(0)
        audioSentCount.set(0)
        emptyResultCount.set(0)
        audioSendQueue.clear()

        running.set(true)

        // 启动音频发送线程
        startSendWorker()

        connect()
    }

    /**
     * 建立 WebSocket 连接
     */
    private fun connect() {
        // Nothing connects without a stored config; a system property can override the endpoint
        // URL.
        val cfg = config ?: return
        val url = System.getProperty("voicesummon.volcengine.stream.url", "wss://openspeech.bytedance.com/api/v3/sauc/bigmodel")

        try {
            val wsBuilder = httpClient.newWebSocketBuilder()
            wsBuilder.header("X-Api-Key", cfg.apiKey)
            wsBuilder.header("X-Api-Resource-Id", cfg.resourceId)
            wsBuilder.header("X-Api-Connect-Id", connectId)

            logger.info("Connecting to Volcengine ASR WebSocket...")

            // The listener's onOpen sends the setup request and assigns webSocket by itself, so
            // audio sending does not wait on the callback below.
            val future = wsBuilder.buildAsync(URI(url), WebSocketListener())

            future.whenComplete { ws, err ->
                if (err != null) {
                    logger.error("Failed to connect to Volcengine ASR: ${err.message}", err)
                    // A failed handshake is retried only while the recognizer is still running.
                    if (running.get()) {
                        scheduleReconnect()
                    }
                } else {
                    // stop may run while the handshake is in flight; a socket that completes after
                    // that is closed at once and never stored.
                    if (!running.get()) {
                        logger.info("WebSocket connected but recognizer stopped during connect, closing")
                        try { ws.sendClose(WebSocket.NORMAL_CLOSURE, "Stopped during connect") } catch (_: Exception) {}
                        return@whenComplete
                    }
                    this.webSocket = ws
                    // A successful connect resets the retry budget and releases the reconnecting
                    // flag, so a later close can schedule a new reconnect.
                    this.reconnectAttempts = 0
                    reconnecting.set(false)
                    val active = activeConnections.incrementAndGet()
                    logger.info("WebSocket connected. connectId=$connectId, activeConnections=$active/10")
                }
            }

        } catch (e: Exception) {
            logger.error("Failed to initiate connect to Volcengine ASR: ${e.message}", e)
            // Failures thrown synchronously, such as an invalid URI from the property, also go
            // through the retry path.
            scheduleReconnect()
        }
    }

    /**
     * 发送音频数据
     */
    override fun feedAudio(audioData: ByteArray) {
        if (!running.get()) return

        try {
            // Each chunk becomes one audio-only frame: a 4-byte header, a 4-byte big-endian
            // length, then the raw bytes. For example, a 3200-byte chunk gives a 3208-byte buffer.
            val header = generateHeader(
                messageType = AUDIO_ONLY_REQUEST,
                messageTypeSpecificFlags = NO_SEQUENCE,
                serialMethod = NO_SERIALIZATION,
                compressionType = NO_COMPRESSION
            )

            val payloadSize = audioData.size
            val fullMessage = ByteBuffer.allocate(header.size + 4 + payloadSize)
            fullMessage.put(header)
            fullMessage.putInt(payloadSize)
            fullMessage.put(audioData)
            // flip sets the limit to the written length and the position to zero, so sendBinary
            // sends the whole frame.
            fullMessage.flip()

            // When the queue is full, the chunk is dropped with only a warning, and the caller
            // gets no error.
            if (audioSendQueue.size < MAX_BUFFER_CHUNKS) {
                audioSendQueue.offer(fullMessage)
                audioQueuedCount.incrementAndGet()
            } else {
                logger.warn("Audio send queue full ($MAX_BUFFER_CHUNKS), dropping audio chunk")
            }
        } catch (e: Exception) {
            logger.error("Error queueing audio data: ${e.message}", e)
        }
    }

    /**
     * 启动音频发送线程（从队列读取并发送，保证 WebSocket sendBinary 串行执行）
     */
    private fun startSendWorker() {
        // Interrupts the previous worker before replacing it; that worker's sleep or poll then
        // throws InterruptedException and ends its loop.
        stopSendWorker()
        sendWorker = Thread({
            while (running.get()) {
                val ws = webSocket
                // Queued audio waits, with the state rechecked every 100 ms, until onOpen has sent
                // the setup request and set initialized.
                if (ws == null || !initialized) {
                    // 等待 WebSocket 连接并初始化完成
                    try { Thread.sleep(100) } catch (_: InterruptedException) { break }
                    continue
                }
                val msg = try {
                    // 使用阻塞 poll 等待音频数据
                    audioSendQueue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                } catch (e: InterruptedException) {
                    break
                }

                try {
                    // sendLock serializes this send with the setup request, the ping, the last
                    // packet and the close, because a Java WebSocket rejects a new send while an
                    // earlier one is still pending.
                    sendLock.lock()
                    try {
                        ws.sendBinary(msg, true)
                          ?.orTimeout(sendTimeoutMs, TimeUnit.MILLISECONDS)
                          ?.join()
                        // The count rises only after join returns; a frame that times out or fails
                        // is logged and dropped, not requeued.
                        val count = audioSentCount.incrementAndGet()
                        if (count % 100 == 0L) {
                            logger.info("Audio sent: $count packets, queued: ${audioSendQueue.size}, emptyResults: ${emptyResultCount.get()}")
                        }
                    } finally {
                        sendLock.unlock()
                    }
                } catch (e: Exception) {
                    logger.error("Error sending audio data: ${e.message}", e)
                }
            }
        }, "volcengine-asr-sender").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Queued audio is kept here; start and stop clear the queue themselves.
     */
    private fun stopSendWorker() {
        sendWorker?.interrupt()
        sendWorker = null
        // 不清空队列
    }

    /**
     * 发送最后一包音频（负包）
     */
    private fun sendLastAudio() {
        // Marks the end of the stream with a header carrying the negative-sequence flag and a zero
        // length field, and no audio bytes.
        if (webSocket == null) return
        try {
            val header = generateHeader(
                messageType = AUDIO_ONLY_REQUEST,
                messageTypeSpecificFlags = NEG_SEQUENCE,
                serialMethod = NO_SERIALIZATION,
                compressionType = NO_COMPRESSION
            )

            val fullMessage = ByteBuffer.allocate(header.size + 4)
            fullMessage.put(header)
            fullMessage.putInt(0)

            // Waits at most one second for the lock so stop cannot hang behind a blocked send; if
            // the lock is not acquired, the packet is skipped but the debug line is still logged.
            if (sendLock.tryLock(1, TimeUnit.SECONDS)) {
                try {
                    webSocket?.sendBinary(fullMessage.flip(), true)
                        ?.orTimeout(sendTimeoutMs, TimeUnit.MILLISECONDS)
                        ?.join()
                } finally {
                    sendLock.unlock()
                }
            }
            logger.debug("Sent last audio packet")
        } catch (e: Exception) {
            logger.error("Error sending last audio packet: ${e.message}", e)
        }
    }

    /**
     * 停止识别
     */
    override fun stop() {
        // running and initialized are cleared first so the sender, the ping and any reconnect stop
        // issuing work before the final packet and close go out.
        running.set(false)
        initialized = false
        stopHeartbeat()
        // shutdownNow cancels a pending reconnect; if a reconnect reaches connect anyway, the
        // connect callback's running check closes the new socket.
        reconnectExecutor?.shutdownNow()
        reconnectExecutor = null
        stopSendWorker()

        try {
            // Also runs when the socket is already null; sendLastAudio then returns early and the
            // safe call skips sendClose.
            sendLastAudio()
            if (sendLock.tryLock(1, TimeUnit.SECONDS)) {
                try {
                    webSocket?.sendClose(WebSocket.NORMAL_CLOSURE, "Client closing")
                } finally {
                    sendLock.unlock()
                }
            }
        } catch (_: Exception) {}

        webSocket = null
        // Audio still queued at stop is discarded.
        audioSendQueue.clear()
        logger.info("Stream recognizer stopped")
    }

    override fun isRunning(): Boolean {
        return running.get()
    }

    // ========== 心跳机制 ==========

    private fun startHeartbeat() {
        stopHeartbeat()
        // Each call builds a new single-thread scheduler, and onOpen calls this, so every reopened
        // socket gets a fresh ping schedule.
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "volcengine-asr-heartbeat").apply { isDaemon = true }
        }
        // The first ping goes out after 10 seconds and then every 10 seconds. The ping is not
        // joined, so the lock covers only issuing it, and exceptions from a closed socket are
        // ignored.
        heartbeatExecutor?.scheduleAtFixedRate({
            try {
                sendLock.lock()
                try {
                    webSocket?.sendPing(ByteBuffer.wrap(ByteArray(0)))
                } finally {
                    sendLock.unlock()
                }
            } catch (_: Exception) { /* connection may be closed */ }
        }, 10, 10, TimeUnit.SECONDS)
    }

    private fun stopHeartbeat() {
        heartbeatExecutor?.shutdownNow()
        heartbeatExecutor = null
    }

    // ========== 重连机制 ==========

    private fun attemptReconnect() {
        // Only the first close or error of a session schedules a retry; the flag is cleared by a
        // successful connect, by giving up, or by the scheduled task finding the recognizer
        // stopped.
        if (!reconnecting.compareAndSet(false, true)) return
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        // Attempts are numbered 1 to 5; the next call after the fifth stops the recognizer by
        // clearing running, which also ends the sender loop and makes isRunning return false.
        if (reconnectAttempts >= maxReconnectAttempts) {
            logger.error("Max reconnect attempts ($maxReconnectAttempts) reached. Giving up.")
            running.set(false)
            reconnecting.set(false)
            return
        }

        reconnectAttempts++
        logger.info("Reconnecting in ${reconnectDelayMs}ms (attempt $reconnectAttempts/$maxReconnectAttempts)")
        // Created lazily and reused for later retries; stop shuts it down and nulls it, so the
        // next session creates a new one.
        if (reconnectExecutor == null) {
            reconnectExecutor = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, "volcengine-asr-reconnect").apply { isDaemon = true }
            }
        }
        // Each retry waits 3 seconds, then connects with a new connectId.
        reconnectExecutor?.schedule({
            if (!running.get()) { reconnecting.set(false); return@schedule }
            this.connectId = UUID.randomUUID().toString()
            connect()
        }, reconnectDelayMs, TimeUnit.MILLISECONDS)
    }

    // ========== 协议辅助方法 ==========

    private fun readIntBE(bytes: ByteArray, offset: Int): Int {
        // Each byte is masked with 0xFF before shifting so negative signed bytes don't
        // sign-extend; for example, bytes 00 00 01 00 give 256.
        return ((bytes[offset].toInt() and 0xFF) shl 24) or
               ((bytes[offset + 1].toInt() and 0xFF) shl 16) or
               ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
               (bytes[offset + 3].toInt() and 0xFF)
    }

    private fun generateHeader(
        messageType: Int,
        messageTypeSpecificFlags: Int,
        serialMethod: Int,
        compressionType: Int,
        reservedData: Int = 0x00
    ): ByteArray {
        // Example: an audio frame with no sequence, serialization or compression gives 0x11 0x20
        // 0x00 0x00, the last packet gives 0x11 0x22 0x00 0x00, and the full client request gives
        // 0x11 0x10 0x11 0x00.
        val header = ByteArray(4)
        header[0] = ((PROTOCOL_VERSION shl 4) or DEFAULT_HEADER_SIZE).toByte()
        header[1] = ((messageType shl 4) or messageTypeSpecificFlags).toByte()
        header[2] = ((serialMethod shl 4) or compressionType).toByte()
        header[3] = reservedData.toByte()
        return header
    }

    /**
     * use closes the gzip stream, which writes the gzip trailer, before the bytes are read out.
     */
    private fun gzipCompress(data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        GZIPOutputStream(bos).use { gzip ->
            gzip.write(data)
        }
        return bos.toByteArray()
    }

    /**
     * 发送完整客户端请求（使用传入的 WebSocket）
     */
    private fun sendFullClientRequest(ws: WebSocket) {
        val cfg = config ?: return
        val requestParams = mutableMapOf<String, Any>(
            "reqid" to UUID.randomUUID().toString(),
            "sequence" to 1,
            "nbest" to 1,
            "model_name" to "bigmodel",
            "show_utterances" to true
        )

        // The corpus entry is added only when a boosting table id is configured.
        if (cfg.boostingTableId.isNotBlank()) {
            val corpusMap = mapOf("boosting_table_id" to cfg.boostingTableId)
            requestParams["corpus"] = corpusMap
        }

        // The audio block declares 16 kHz, 16-bit, mono raw PCM, so the chunks given to feedAudio
        // must already be in that format.
        val requestJson = mapOf(
            "app" to mapOf(
                "appid" to cfg.apiKey,
                "token" to cfg.apiKey,
                "cluster" to cfg.cluster
            ),
            "user" to mapOf(
                "uid" to "voicesummon-player"
            ),
            "audio" to mapOf(
                "format" to "pcm",
                "codec" to "raw",
                "rate" to 16000,
                "bits" to 16,
                "channel" to 1
            ),
            "request" to requestParams
        )

        val jsonStr = gson.toJson(requestJson)
        val jsonBytes = jsonStr.toByteArray(Charsets.UTF_8)
        val compressedPayload = gzipCompress(jsonBytes)

        val header = generateHeader(
            messageType = FULL_CLIENT_REQUEST,
            messageTypeSpecificFlags = NO_SEQUENCE,
            serialMethod = JSON_SERIALIZATION,
            compressionType = GZIP_COMPRESSION
        )

        val fullMessage = ByteBuffer.allocate(header.size + 4 + compressedPayload.size)
        fullMessage.put(header)
        fullMessage.putInt(compressedPayload.size)
        fullMessage.put(compressedPayload)

        // This runs on the thread that calls onOpen and joins the send, so onOpen continues only
        // after the request is sent or the timeout throws.
        sendLock.lock()
        try {
            ws.sendBinary(fullMessage.flip(), true)
                .orTimeout(sendTimeoutMs, TimeUnit.MILLISECONDS)
                .join()
        } finally {
            sendLock.unlock()
        }
        logger.info("Full client request sent, ASR session initialized")
    }

    /**
     * 解析服务器响应
     */
    private fun parseServerResponse(payload: ByteArray) {
        try {
            // 尝试 gzip 解压
            val decompressedPayload = try {
                val gzipStream = GZIPInputStream(
                    ByteArrayInputStream(payload)
                )
                String(gzipStream.readBytes(), Charsets.UTF_8)
            } catch (e: Exception) {
                // 非 gzip 数据，直接当作 UTF-8 字符串
                String(payload, Charsets.UTF_8)
            }

            val jsonObj = JsonParser.parseString(decompressedPayload).asJsonObject

            // 检查错误码
            val code = jsonObj.get("code")?.asInt
            if (code != null) {
                val message = jsonObj.get("message")?.asString ?: ""
                logger.warn("ASR returned error: code=$code, message=$message")
                return
            }

            // 处理识别结果
            val result = jsonObj.get("result")
            var text = ""
            // 0.9 is the fallback when no word-level confidence can be found.
            var confidence = 0.9f

            // The result may be an object or an array; only the first element of an array is read,
            // and an empty array leaves the text blank.
            if (result != null && result.isJsonObject) {
                val resultObj = result.asJsonObject
                text = resultObj.get("text")?.asString ?: ""
                confidence = parseConfidence(resultObj) ?: 0.9f
            } else if (result != null && result.isJsonArray) {
                val resultArray = result.asJsonArray
                if (resultArray.size() > 0) {
                    val first = resultArray[0].asJsonObject
                    text = first.get("text")?.asString ?: ""
                    confidence = parseConfidence(first) ?: 0.9f
                }
            }

            // Every non-blank text is trimmed and delivered as final. Blank text only increments
            // the empty counter, with a warning on the first occurrence and on every 50th.
            if (text.isNotBlank()) {
                onResultCallback?.invoke(
                    RecognitionResult(
                        text = text.trim(),
                        confidence = confidence,
                        isFinal = true
                    )
                )
                ModLogger.writeRecognizedText(text.trim())
            } else {
                val count = emptyResultCount.incrementAndGet()
                if (count == 1L || count % 50 == 0L) {
                    logger.warn("ASR returned empty text (count=$count), queued=${audioQueuedCount.get()}, sent=${audioSentCount.get()}")
                }
            }

        } catch (e: Exception) {
            logger.error("Error parsing server response: ${e.message}", e)
        }
    }

    /**
     * 从 result 对象中提取置信度
     */
    private fun parseConfidence(resultObj: JsonObject): Float? {
        // Averages the confidences of the words in the first utterance, skipping words that have
        // none, and clamps the result to 0..1; for example, 0.8 and 1.0 give 0.9. Returns null
        // when there is nothing to average.
        val utterances = resultObj.getAsJsonArray("utterances") ?: return null
        if (utterances.size() == 0) return null
        val first = utterances[0].asJsonObject
        val words = first.getAsJsonArray("words") ?: return null
        if (words.size() == 0) return null
        var totalConfidence = 0f
        var count = 0
        for (word in words) {
            val conf = word.asJsonObject.get("confidence")?.asFloat
            if (conf != null) {
                totalConfidence += conf
                count++
            }
        }
        return if (count > 0) (totalConfidence / count).coerceIn(0f, 1f) else null
    }

    /**
     * WebSocket 监听器
     */
    private inner class WebSocketListener : WebSocket.Listener {

        override fun onOpen(webSocket: WebSocket) {
            // A socket that opens after stop() is closed by the connect callback, not set up here.
            if (!running.get()) return
            logger.info("WebSocket opened, sending full client request...")
            // The setup request is sent before the socket is published and initialized is set, so
            // the sender cannot slip audio in ahead of it; request(1) then asks for the first
            // incoming message.
            sendFullClientRequest(webSocket)
            this@VolcengineStreamRecognizer.webSocket = webSocket
            initialized = true
            startHeartbeat()
            webSocket.request(1)
        }

        override fun onBinary(
            webSocket: WebSocket,
            data: ByteBuffer,
            last: Boolean
        ): CompletableFuture<*> {
            // Frames shorter than the 4-byte header are ignored.
            if (data.remaining() < 4) {
                return CompletableFuture.completedFuture(null)
            }

            val remaining = data.remaining()
            val bytes = ByteArray(remaining)
            data.get(bytes)

            // The second header byte holds the message type in its high nibble and the flags in
            // its low nibble; if the low two bits are nonzero, a 4-byte sequence number follows
            // the header, moving the size field from offset 4 to offset 8.
            val headerSecondByte = bytes[1].toInt() and 0xFF
            val messageType = (headerSecondByte shr 4) and 0x0F
            val flags = headerSecondByte and 0x0F
            val hasSequence = (flags and 0x03) != 0

            var offset = 4
            if (hasSequence) offset += 4

            when (messageType) {
                FULL_SERVER_RESPONSE -> {
                    if (bytes.size >= offset + 4) {
                        val payloadSize = readIntBE(bytes, offset)
                        // The payload is used only when its declared size is positive and fits
                        // inside the frame; otherwise the frame is skipped without a log line.
                        if (payloadSize > 0 && bytes.size >= offset + 4 + payloadSize) {
                            val payload = bytes.copyOfRange(offset + 4, offset + 4 + payloadSize)
                            parseServerResponse(payload)
                        }
                    }
                }
                SERVER_ERROR_RESPONSE -> {
                    if (bytes.size >= offset + 4) {
                        val errorMsgSize = readIntBE(bytes, offset)
                        val errorMsg = if (errorMsgSize > 0 && bytes.size >= offset + 4 + errorMsgSize) {
                            String(bytes, offset + 4, errorMsgSize, Charsets.UTF_8)
                        } else "Unknown error"
                        logger.error("Server error: $errorMsg")
                    }
                }
            }

            // Asks for exactly one more message, so incoming frames are handled one at a time.
            webSocket.request(1)
            return CompletableFuture.completedFuture(null)
        }

        override fun onText(
            webSocket: WebSocket,
            data: CharSequence,
            last: Boolean
        ): CompletableFuture<*> {
            logger.debug("WebSocket text received: $data")
            webSocket.request(1)
            return CompletableFuture.completedFuture(null)
        }

        override fun onClose(
            webSocket: WebSocket,
            statusCode: Int,
            reason: String
        ): CompletableFuture<*> {
            // Decremented on every close, including closes of sockets from earlier sessions, and
            // clamped at zero.
            val active = activeConnections.updateAndGet { (it - 1).coerceAtLeast(0) }
            logger.info("WebSocket closed: code=$statusCode, reason=$reason, activeConnections=$active/10")
            // The close of an earlier session's socket leaves the current session alone.
            if (this@VolcengineStreamRecognizer.webSocket !== webSocket) return CompletableFuture.completedFuture(null)
            // Clearing initialized and the socket makes the sender idle until a reconnect's onOpen
            // sets both again.
            initialized = false
            this@VolcengineStreamRecognizer.webSocket = null

            if (running.get()) {
                attemptReconnect()
            }
            return CompletableFuture.completedFuture(null)
        }

        /**
         * onError leaves webSocket set, but clearing initialized still keeps the sender from using
         * the old socket until a reconnect completes.
         */
        override fun onError(webSocket: WebSocket, error: Throwable?) {
            logger.error("WebSocket error: ${error?.message}", error)
            initialized = false

            if (running.get()) {
                attemptReconnect()
            }
        }
    }
}
