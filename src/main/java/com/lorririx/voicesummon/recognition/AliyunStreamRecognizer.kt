/*
 * Streams PCM audio to a speech-recognition WebSocket service and passes each finished sentence to
 * a callback. start stores the config and callback and starts the sender thread. A background
 * thread then fetches a signed token over HTTP and opens the socket. On open, the listener sends
 * StartTranscription, and the session counts as ready once the server reports
 * TranscriptionStarted. feedAudio only queues audio while ready; one worker thread drains the
 * queue, and sends made through sendLock run one at a time. Token failures, failed connects,
 * closes and errors go through attemptReconnect, which retries after a fixed delay up to a limit.
 */
package com.lorririx.voicesummon.recognition

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.lorririx.voicesummon.util.ModLogger
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.withLock

/**
 * Aliyun NLS real-time speech recognizer over WebSocket.
 *
 * Authenticates with a token obtained through CreateToken using AccessKey ID/Secret.
 * Handles StartTranscription / SentenceEnd events from Aliyun NLS.
 */
class AliyunStreamRecognizer : SpeechRecognizer {

    private val logger = ModLogger.getLogger("AliyunStream")
    private val gson = Gson()
    /**
     * One client is reused for every WebSocket connect, including reconnects.
     */
    private val httpClient = HttpClient.newHttpClient()

    /**
     * Set by start and cleared by stop, by a missing AccessKey or AppKey, or when retries run out;
     * loops and callbacks check it before acting.
     */
    private val running = AtomicBoolean(false)
    /**
     * True from a TranscriptionStarted event until the next close, error or stop; feedAudio drops
     * audio while it is false.
     */
    private val sessionReady = AtomicBoolean(false)
    /**
     * Assigned both in onOpen and in the buildAsync completion; the sender worker sleeps in 100 ms
     * steps while it is null.
     */
    private var webSocket: WebSocket? = null
    private var onResultCallback: ((RecognitionResult) -> Unit)? = null
    /**
     * Read on every token fetch, connect and transcription message, so start must run before any
     * of them.
     */
    private var config: VolcengineConfig? = null

    /**
     * Regenerated on each connect as a UUID with dashes removed, and shared by that connection's
     * Start and Stop messages.
     */
    private var taskId = ""

    /** Lock for WebSocket sendBinary/sendText to prevent concurrent send */
    private val sendLock = ReentrantLock()

    /** Queue for audio send tasks, processed by single worker thread */
    private val audioSendQueue = LinkedBlockingQueue<ByteBuffer>()
    private var sendWorker: Thread? = null

    /** Heartbeat scheduler for keep-alive ping */
    private var heartbeatExecutor: ScheduledExecutorService? = null

    // ===== Reconnection state =====
    private val reconnecting = AtomicBoolean(false)
    /**
     * Counts scheduled retries since the last successful connect; with 5 attempts 3000 ms apart,
     * the recognizer gives up after about 15 s plus the time of each attempt.
     */
    private var reconnectAttempts = 0
    private val maxReconnectAttempts = 5
    private val reconnectDelayMs = 3000L
    /**
     * Created lazily on the first retry, reused for later ones, and shut down by stop.
     */
    private var reconnectExecutor: ScheduledExecutorService? = null

    /** Send timeout in ms */
    private val sendTimeoutMs = 5000L

    companion object {
        // A JVM system property may point each endpoint elsewhere, such as a local stand-in.
        private val TOKEN_URL = System.getProperty("voicesummon.aliyun.token.url", "https://nls-meta.cn-shanghai.aliyuncs.com/")
        private val GATEWAY_URL = System.getProperty("voicesummon.aliyun.gateway.url", "wss://nls-gateway.cn-shanghai.aliyuncs.com/ws/v1")
    }

    /**
     * Returns at once, since the token fetch and connect run asynchronously. Can be called again
     * after stop: it resets the retry state, and startSendWorker interrupts any previous worker.
     */
    override fun start(config: VolcengineConfig, onResult: (RecognitionResult) -> Unit) {
        this.config = config
        this.onResultCallback = onResult
        reconnectAttempts = 0
        reconnecting.set(false)
        // running must be true before the worker starts, because its loop exits as soon as it
        // reads false.
        running.set(true)
        startSendWorker()

        // Fetch token on a background thread
        Thread({ obtainTokenAndConnect() }, "aliyun-asr-token").apply { isDaemon = true }.start()
    }

    /**
     * Runs on the token thread from start and on the reconnect thread for each retry.
     */
    private fun obtainTokenAndConnect() {
        val cfg = config ?: return
        // Blank credentials stop the recognizer outright instead of retrying, since a retry would
        // read the same config.
        if (cfg.aliyunAccessKeyId.isBlank() || cfg.aliyunAccessKeySecret.isBlank()) {
            logger.error("阿里云 AccessKey ID/Secret 未配置，无法获取 Token")
            running.set(false)
            return
        }

        // Blocks for up to the 10 s connect and 15 s read timeouts of the HTTP call.
        val token = fetchToken(cfg.aliyunAccessKeyId, cfg.aliyunAccessKeySecret)
        if (token == null) {
            logger.error("阿里云 Token 获取失败，无法连接语音服务")
            // A failed token fetch uses up one reconnect attempt, just like a failed socket
            // connect.
            attemptReconnect()
            return
        }

        connect(token)
    }

    /**
     * Fetch temporary token via CreateToken API using AccessKey ID/Secret.
     * Uses an HMAC-SHA1 signature.
     */
    private fun fetchToken(accessKeyId: String, accessKeySecret: String): String? {
        try {
            // sortedMapOf orders the keys alphabetically, and the signed canonical string lists
            // the parameters in that order.
            val params = sortedMapOf(
                "AccessKeyId" to accessKeyId,
                "Action" to "CreateToken",
                "Format" to "JSON",
                "SignatureMethod" to "HMAC-SHA1",
                "SignatureNonce" to UUID.randomUUID().toString(),
                "SignatureVersion" to "1.0",
                "Timestamp" to isoUtcTimestamp(),
                "Version" to "2019-02-28"
            )

            // Build canonicalized query string
            val canonical = params.map { (k, v) ->
                "${percentEncode(k)}=${percentEncode(v)}"
            }.joinToString("&")

            // Build string to sign
            val stringToSign = "POST&%2F&${percentEncode(canonical)}"

            // Sign with HMAC-SHA1
            val mac = Mac.getInstance("HmacSHA1")
            // The HMAC key is the secret followed by '&'. The string signed is "POST&%2F&" plus
            // the canonical string encoded again, so "AccessKeyId=abc&Action=CreateToken" is
            // signed as "AccessKeyId%3Dabc%26Action%3DCreateToken".
            mac.init(SecretKeySpec("${accessKeySecret}&".toByteArray(), "HmacSHA1"))
            val signature = Base64.getEncoder().encodeToString(
                mac.doFinal(stringToSign.toByteArray())
            )

            // Build request URL with signature
            val requestUrl = "$TOKEN_URL?$canonical&Signature=${percentEncode(signature)}"

            // The parameters and signature travel in the query string even though the method is
            // POST; no body is written.
            val url = URI(requestUrl).toURL()
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.connectTimeout = 10000
            conn.readTimeout = 15000

            // Reading responseCode is what actually sends the request.
            val status = conn.responseCode
            if (status == 200) {
                val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                val json = JsonParser.parseString(body).asJsonObject
                // The token is read from Token.Id; if either level is absent the result is null,
                // which the caller treats as a failed fetch.
                val token = json.getAsJsonObject("Token")?.get("Id")?.asString
                if (token != null) {
                    logger.debug("阿里云 Token 获取成功")
                } else {
                    logger.warn("阿里云 CreateToken 响应缺少 Token 字段: {}", body)
                }
                return token
            } else {
                // The error stream may be null, in which case an empty body is logged.
                val errBody = conn.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                logger.warn("阿里云 CreateToken 失败: status={}, body={}", status, errBody)
                return null
            }
        } catch (e: Exception) {
            logger.error("阿里云 Token 获取异常: ${e.message}", e)
            return null
        }
    }

    /**
     * Gives seconds-precision UTC time with a literal Z; a new SimpleDateFormat per call means no
     * formatter is shared between threads.
     */
    private fun isoUtcTimestamp(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /** URL-encodes with spaces as %20, '*' encoded and '~' left as is. */
    private fun percentEncode(s: String): String {
        // Turns URLEncoder's form encoding into percent encoding: "a b*~" becomes "a+b*%7E" from
        // URLEncoder, then "a%20b%2A~" after the three replacements.
        return URLEncoder.encode(s, Charsets.UTF_8.name())
            .replace("+", "%20")
            .replace("*", "%2A")
            .replace("%7E", "~")
    }

    private fun connect(token: String) {
        val cfg = config ?: return
        // A blank AppKey stops the recognizer without a retry.
        if (cfg.aliyunAppKey.isBlank()) {
            logger.error("阿里云 AppKey 未配置")
            running.set(false)
            return
        }

        taskId = UUID.randomUUID().toString().replace("-", "")

        val url = "$GATEWAY_URL?token=$token"

        try {
            logger.info("Connecting to Aliyun NLS WebSocket...")
            // buildAsync returns at once; the completion below runs later on a client thread.
            httpClient.newWebSocketBuilder()
                .buildAsync(URI(url), WebSocketListener())
                .whenComplete { ws, error ->
                    if (error != null) {
                        logger.error("Failed to connect to Aliyun NLS: ${error.message}", error)
                        attemptReconnect()
                    } else if (running.get()) {
                        webSocket = ws
                        reconnectAttempts = 0
                        reconnecting.set(false)
                        logger.info("Aliyun WebSocket connected. taskId={}", taskId)
                    }
                }
        } catch (e: Exception) {
            // Exceptions thrown before the async step, such as a malformed URI, also lead to a
            // retry.
            logger.error("Failed to initiate connect to Aliyun NLS: ${e.message}", e)
            attemptReconnect()
        }
    }

    /**
     * Audio that arrives before TranscriptionStarted or during a reconnect is discarded, not
     * buffered.
     */
    override fun feedAudio(audioData: ByteArray) {
        if (!running.get() || !sessionReady.get() || webSocket == null) {
            return
        }
        try {
            // ByteBuffer.wrap shares the caller's array without copying; the queue is unbounded,
            // so offer does not reject data.
            audioSendQueue.offer(ByteBuffer.wrap(audioData))
        } catch (e: Exception) {
            logger.error("Error queueing audio data: ${e.message}", e)
        }
    }

    /**
     * Send StartTranscription event to begin real-time recognition.
     */
    private fun sendStartTranscription() {
        // Declares the stream as PCM at 16000 Hz with intermediate results, punctuation and
        // inverse text normalization enabled.
        val cfg = config ?: return
        val messageId = UUID.randomUUID().toString().replace("-", "")

        val payload = mutableMapOf<String, Any>(
            "format" to "pcm",
            "sample_rate" to 16000,
            "enable_intermediate_result" to true,
            "enable_punctuation_prediction" to true,
            "enable_inverse_text_normalization" to true,
        )

        // vocabulary_id is sent only when boostingTableId is non-blank.
        if (cfg.boostingTableId.isNotBlank()) {
            payload["vocabulary_id"] = cfg.boostingTableId
        }

        val request = mapOf(
            "header" to mapOf(
                "message_id" to messageId,
                "task_id" to taskId,
                "namespace" to "SpeechTranscriber",
                "name" to "StartTranscription",
                "appkey" to cfg.aliyunAppKey
            ),
            "payload" to payload
        )
        // Sent from onOpen, before any audio, because feedAudio waits for the TranscriptionStarted
        // reply.
        sendText(request)
    }

    /**
     * Carries only a header, reusing the current connection's taskId.
     */
    private fun sendStopTranscription() {
        val cfg = config ?: return
        val request = mapOf(
            "header" to mapOf(
                "message_id" to UUID.randomUUID().toString().replace("-", ""),
                "task_id" to taskId,
                "namespace" to "SpeechTranscriber",
                "name" to "StopTranscription",
                "appkey" to cfg.aliyunAppKey
            )
        )
        sendText(request)
    }

    /**
     * Blocks for up to 5 s; serialization errors, send failures and timeouts are logged and
     * swallowed.
     */
    private fun sendText(obj: Any) {
        try {
            val json = gson.toJson(obj)
            sendLock.withLock {
                webSocket?.sendText(json, true)
                    ?.orTimeout(sendTimeoutMs, TimeUnit.MILLISECONDS)
                    ?.join()
            }
        } catch (e: Exception) {
            logger.error("Error sending text frame: ${e.message}", e)
        }
    }

    /**
     * Runs until running is false or the thread is interrupted, sending queued frames in arrival
     * order.
     */
    private fun startSendWorker() {
        stopSendWorker()
        sendWorker = Thread({
            while (running.get()) {
                // The socket is read once per pass so a concurrent reconnect cannot swap it
                // mid-send.
                val ws = webSocket
                if (ws == null) {
                    try { Thread.sleep(100) } catch (_: InterruptedException) { break }
                    continue
                }
                // The 200 ms poll timeout makes the loop recheck running and the socket at least
                // that often.
                val msg = try {
                    audioSendQueue.poll(200, TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    break
                } ?: continue
                try {
                    // Holding the lock until join returns keeps at most one send outstanding,
                    // which the JDK WebSocket requires.
                    sendLock.withLock {
                        ws.sendBinary(msg, true)
                            ?.orTimeout(sendTimeoutMs, TimeUnit.MILLISECONDS)
                            ?.join()
                    }
                } catch (e: Exception) {
                    // A frame whose send fails or times out is dropped and the loop moves on.
                    logger.error("Error sending audio data: ${e.message}", e)
                }
            }
        }, "aliyun-asr-sender").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * The interrupt ends the worker's sleep or poll; this method does not wait for the thread to
     * finish.
     */
    private fun stopSendWorker() {
        sendWorker?.interrupt()
        sendWorker = null
    }

    /**
     * Sends an empty ping every 5 s, first one 5 s after open. Any earlier executor is shut down
     * first so reconnects do not stack heartbeats.
     */
    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatExecutor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "aliyun-asr-heartbeat").apply { isDaemon = true }
        }
        heartbeatExecutor?.scheduleAtFixedRate({
            try {
                sendLock.withLock {
                    webSocket?.sendPing(ByteBuffer.wrap(ByteArray(0)))
                }
            } catch (_: Exception) {}
        }, 5, 5, TimeUnit.SECONDS)
    }

    private fun stopHeartbeat() {
        heartbeatExecutor?.shutdownNow()
        heartbeatExecutor = null
    }

    /**
     * Clearing running first makes the later onClose skip reconnecting and drops any retry already
     * scheduled.
     */
    override fun stop() {
        running.set(false)
        sessionReady.set(false)
        stopHeartbeat()
        reconnectExecutor?.shutdownNow()
        reconnectExecutor = null
        stopSendWorker()
        try {
            sendStopTranscription()
            // tryLock caps the wait at 1 s behind a blocked send; if the lock is not obtained, no
            // close frame is sent.
            if (sendLock.tryLock(1, TimeUnit.SECONDS)) {
                try {
                    webSocket?.sendClose(WebSocket.NORMAL_CLOSURE, "Client closing")
                } finally {
                    sendLock.unlock()
                }
            }
        } catch (e: Exception) { }
        webSocket = null
        logger.info("Aliyun stream recognizer stopped")
    }

    override fun isRunning(): Boolean = running.get()

    // ===== Reconnection =====

    private fun attemptReconnect() {
        // compareAndSet lets only one retry be pending when both onError and onClose fire for the
        // same failure.
        if (!reconnecting.compareAndSet(false, true)) {
            return
        }
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        // Once attempts are exhausted, running is cleared and the recognizer stays stopped until
        // start is called again.
        if (reconnectAttempts >= maxReconnectAttempts) {
            logger.error("阿里云最大重连次数（{}）已用尽，放弃重连", maxReconnectAttempts)
            running.set(false)
            reconnecting.set(false)
            return
        }

        reconnectAttempts++
        logger.info("阿里云将在 {}ms 后重连（第 {}/{} 次）",
            reconnectDelayMs, reconnectAttempts, maxReconnectAttempts)

        reconnectExecutor = reconnectExecutor ?: Executors
            .newSingleThreadScheduledExecutor { r ->
                Thread(r, "aliyun-asr-reconnect").apply { isDaemon = true }
            }

        // The delayed task does nothing if stop ran in the meantime.
        reconnectExecutor?.schedule({
            if (!running.get()) {
                reconnecting.set(false)
                return@schedule
            }
            // Cleared before the attempt, so that its failure can schedule the next one.
            reconnecting.set(false)
            obtainTokenAndConnect()
        }, reconnectDelayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Handle a server event from Aliyun NLS WebSocket.
     */
    private fun handleServerEvent(raw: String) {
        // Messages without a header or name are ignored; a missing status is logged as 20000000.
        try {
            val json = JsonParser.parseString(raw).asJsonObject
            val header = json.getAsJsonObject("header") ?: return
            val name = header.get("name")?.asString ?: return
            val status = header.get("status")?.asInt ?: 20000000
            val payload = json.getAsJsonObject("payload")

            when (name) {
                "TranscriptionStarted" -> {
                    sessionReady.set(true)
                    logger.debug("Aliyun transcription started")
                }
                "TranscriptionResultChanged" -> {
                    // Intermediate results, not forwarded to callback
                }
                "SentenceEnd" -> {
                    // Only a non-blank result is forwarded, trimmed, with the final flag set; a
                    // missing confidence defaults to 1.0.
                    val text = payload?.get("result")?.asString ?: ""
                    val confidence = payload?.get("confidence")?.asFloat ?: 1.0f
                    if (text.isNotBlank()) {
                        onResultCallback?.invoke(RecognitionResult(text.trim(), confidence, true))
                        ModLogger.writeRecognizedText(text.trim())
                    }
                }
                "TranscriptionCompleted" -> {
                    logger.info("Aliyun transcription completed")
                }
                "TaskFailed" -> {
                    // Only logged: reconnects come from onClose or onError, not from this event.
                    val msg = header.get("status_message")?.asString ?: "unknown error"
                    logger.error("Aliyun task failed: status={}, message={}", status, msg)
                }
                else -> {
                    logger.debug("Aliyun event: name={}, status={}", name, status)
                }
            }
        } catch (e: Exception) {
            // Parse failures log the raw text, not the exception.
            logger.error("Error parsing Aliyun event: {}", raw)
        }
    }

    /**
     * Each callback ends with request(1), so the listener receives one message at a time.
     */
    private inner class WebSocketListener : WebSocket.Listener {
        override fun onOpen(webSocket: WebSocket) {
            // A socket that opens after stop() is closed, not kept.
            if (!running.get()) {
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Client closing")
                return
            }
            logger.info("Aliyun WebSocket opened, sending StartTranscription...")
            // Storing the socket here lets StartTranscription go out before the buildAsync
            // completion runs.
            this@AliyunStreamRecognizer.webSocket = webSocket
            sendStartTranscription()
            startHeartbeat()
            webSocket.request(1)
        }

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletableFuture<*> {
            // Each call is parsed on its own; the last flag is not checked.
            handleServerEvent(data.toString())
            webSocket.request(1)
            return CompletableFuture.completedFuture(null)
        }

        /**
         * Binary frames from the server are discarded.
         */
        override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletableFuture<*> {
            webSocket.request(1)
            return CompletableFuture.completedFuture(null)
        }

        /**
         * A close while still running, from either side, starts the reconnect path.
         */
        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletableFuture<*> {
            logger.info("Aliyun WebSocket closed: code={}, reason={}", statusCode, reason)
            sessionReady.set(false)
            if (running.get()) {
                attemptReconnect()
            }
            return CompletableFuture.completedFuture(null)
        }

        /**
         * Errors clear readiness and reconnect the same way a close does.
         */
        override fun onError(webSocket: WebSocket, error: Throwable?) {
            logger.error("Aliyun WebSocket error: ${error?.message}", error)
            sessionReady.set(false)
            if (running.get()) {
                attemptReconnect()
            }
        }
    }
}
