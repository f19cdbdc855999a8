package com.lorririx.voicesummon

import com.lorririx.voicesummon.audio.AudioCaptureManager
import com.lorririx.voicesummon.command.VoiceCommand
import com.lorririx.voicesummon.config.ModConfig
import com.lorririx.voicesummon.hud.VoiceHudOverlay
import com.lorririx.voicesummon.keybind.VoiceKeyBinding
import com.lorririx.voicesummon.mob.MobMatcher
import com.lorririx.voicesummon.network.VoiceSummonPacket
import com.lorririx.voicesummon.recognition.AliyunStreamRecognizer
import com.lorririx.voicesummon.recognition.RecognitionResult
import com.lorririx.voicesummon.recognition.SpeechRecognizer
import com.lorririx.voicesummon.recognition.VolcengineConfig
import com.lorririx.voicesummon.recognition.VolcengineFlashRecognizer
import com.lorririx.voicesummon.recognition.VolcengineStreamRecognizer
import com.lorririx.voicesummon.util.ModLogger
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310

object VoiceSummonClient : ClientModInitializer {

    private val logger = ModLogger.getLogger("VoiceSummon-Client")

    lateinit var config: ModConfig
        private set

    private var speechRecognizer: SpeechRecognizer? = null
    private var audioCaptureManager: AudioCaptureManager? = null
    private var mobMatcher: MobMatcher? = null
    private var isListeningPaused = false

    /**
     * pendingText holds text received but not yet matched. lastRecognizedText is the full text as
     * of the last commit. lastReceivedText is the last final text, used to detect repeats.
     */
    private var pendingText: String = ""
    private var lastRecognizedText: String = ""
    private var lastReceivedText: String = ""
    // Tail of the last processed text, used as matching context for the next pending text.
    private var lastMatchedTextTail: String = ""
    // Latest full recognized text; committed to lastRecognizedText once the pending text is processed.
    @Volatile
    private var currentFullText: String = ""

    @Volatile
    private var lastTextChangedTime = 0L
    // Restart the ASR session when the final text stays unchanged for this long.
    private const val stableRestartMs = 10_000L

    @Volatile
    private var restartInProgress = false

    @Volatile
    private var lastReceivedTime = 0L
    // Restart the ASR session when no recognition result arrives for this long.
    private const val noResultRestartMs = 30_000L
    @Volatile
    private var asrWatchdog: ScheduledExecutorService? = null

    // - matchScheduler: single-threaded ScheduledExecutorService for debouncing
    // - pendingMatchTask: the currently pending ScheduledFuture (if any)
    // - matchLock: ReentrantLock protecting all text-accumulation state
    @Volatile
    private var matchScheduler: ScheduledExecutorService? = null
    @Volatile
    private var pendingMatchTask: ScheduledFuture<*>? = null
    private val matchLock = ReentrantLock()

    @Volatile
    private var voiceDetectionEnabled = true

    /**
     * Initialize the voice recognition client.
     */
    override fun onInitializeClient() {
        logger.info("VoiceSummon client initializing...")

        config = ModConfig.load()
        ModLogger.init(config.debugMode, config.logToFile)
        mobMatcher = MobMatcher()

        // Initialize HUD
        VoiceHudOverlay.init()

        // Register keybindings and commands
        VoiceKeyBinding.register()
        VoiceCommand.register()

        // Listening only starts once the player enters a world.
        ClientPlayConnectionEvents.JOIN.register { _, _, _ ->
            ModLogger.clearLog()  // Clear stale log entries from previous session
            if (config.alwaysListening && voiceDetectionEnabled) {
                startVoiceRecognition()
            }
        }
        ClientPlayConnectionEvents.DISCONNECT.register { _, _ ->
            stopVoiceRecognition()
        }

        logger.info("VoiceSummon client initialized. Listening will start when entering a world.")
    }

    /**
     * Start voice recognition.
     */
    fun startVoiceRecognition() {
        // A session still open (started from the menus before a join) is stopped rather than overwritten.
        if (audioCaptureManager?.isRunning == true || speechRecognizer?.isRunning() == true) stopVoiceRecognition()
        // Uppercased so the provider comparisons ignore case.
        val provider = config.provider.uppercase()
        val hasAliyunCreds = provider == "ALIYUN" &&
            config.aliyunAppKey.isNotBlank() && config.aliyunAccessKeyId.isNotBlank() && config.aliyunAccessKeySecret.isNotBlank()
        val hasApiKey = provider != "ALIYUN" && config.volcengineApiKey.isNotBlank()

        if (!hasAliyunCreds && !hasApiKey) {
            logger.warn("API credentials not configured for provider '{}'. Voice recognition disabled.", provider)
            logger.warn("Please configure your speech provider credentials in the settings GUI or config file.")
            VoiceHudOverlay.showStatus("hud.status.no_api")
            return
        }

        // Provider ALIYUN always uses streaming. For Volcengine, only the exact mode "streaming"
        // selects streaming, and any other value selects flash.
        speechRecognizer = if (provider == "ALIYUN") {
            AliyunStreamRecognizer()
        } else if (config.recognitionMode == "streaming") {
            VolcengineStreamRecognizer()
        } else {
            VolcengineFlashRecognizer()
        }

        val recognizerConfig = VolcengineConfig(
            apiKey = config.volcengineApiKey,
            resourceId = config.volcengineResourceId,
            cluster = config.volcengineCluster,
            boostingTableId = config.boostingTableId,
            aliyunAppKey = config.aliyunAppKey,
            aliyunAccessKeyId = config.aliyunAccessKeyId,
            aliyunAccessKeySecret = config.aliyunAccessKeySecret
        )

        speechRecognizer?.start(recognizerConfig) { result ->
            onRecognitionResult(result)
        }

        audioCaptureManager = AudioCaptureManager(
            onAudioData = { audioData ->
                if (!isListeningPaused) {
                    speechRecognizer?.feedAudio(audioData)
                }
            },
            noiseReductionEnabled = config.enableNoiseReduction,
            noiseReductionStrength = config.noiseReductionStrength
        )
        // Use the configured microphone; a blank name means the system default
        val mixer = if (config.microphoneName.isNotBlank()) {
            AudioCaptureManager.getMicrophoneByName(config.microphoneName)
        } else null
        // An unknown configured name falls back to the system default, with a warning.
        if (config.microphoneName.isNotBlank() && mixer == null) {
            logger.warn("Configured microphone '{}' not found, using system default", config.microphoneName)
        }
        audioCaptureManager?.start(mixer)

        // Restart the ASR session if it stops returning results
        startAsrWatchdog()

        VoiceHudOverlay.showStatus("hud.status.listening")
        logger.info("Voice recognition started. Mode: {}", config.recognitionMode)
    }

    /**
     * Stop voice recognition.
     */
    fun stopVoiceRecognition() {
        // The watchdog stops first so it cannot start a restart mid-stop. Capture stops before the
        // recognizer so no audio is fed into a closed session. The state reset happens under
        // matchLock so it never interleaves with onRecognitionResult.
        stopAsrWatchdog()
        audioCaptureManager?.stop()
        speechRecognizer?.stop()
        pendingMatchTask?.cancel(false)
        pendingMatchTask = null
        matchScheduler?.shutdownNow()
        matchScheduler = null
        matchLock.withLock {
            pendingText = ""
            lastRecognizedText = ""
            lastReceivedText = ""
            lastMatchedTextTail = ""
            currentFullText = ""
            lastTextChangedTime = 0L
            lastReceivedTime = 0L
            restartInProgress = false
        }
        VoiceHudOverlay.showStatus("hud.status.stopped")
        logger.info("Voice recognition stopped.")
    }

    /**
     * Start ASR watchdog: checks every 10s and restarts the ASR session when no
     * recognition result has arrived for longer than [noResultRestartMs].
     */
    private fun startAsrWatchdog() {
        stopAsrWatchdog()
        // Seeded with the current time so a new session gets the full noResultRestartMs grace
        // period before its first result.
        lastReceivedTime = System.currentTimeMillis()
        asrWatchdog = Executors.newSingleThreadScheduledExecutor { r: Runnable ->
            Thread(r, "voicesummon-asr-watchdog").apply { isDaemon = true }
        }
        // Ticks every 10 s, so a restart fires between 30 and 40 s after the last accepted result.
        // Catching every exception keeps the fixed-rate task alive, since a thrown exception would
        // cancel its later runs.
        asrWatchdog?.scheduleAtFixedRate({
            try {
                if (restartInProgress) return@scheduleAtFixedRate
                if (!voiceDetectionEnabled) return@scheduleAtFixedRate
                // No audio is fed while paused, so the wait for a result starts again from now.
                if (isListeningPaused) { lastReceivedTime = System.currentTimeMillis(); return@scheduleAtFixedRate }
                val last = lastReceivedTime
                // Zero means stopVoiceRecognition has reset the state, so there is nothing to
                // measure.
                if (last == 0L) return@scheduleAtFixedRate
                val elapsed = System.currentTimeMillis() - last
                if (elapsed > noResultRestartMs) {
                    logger.warn(
                        "ASR no response for {}ms (last result at {}), restarting ASR session",
                        elapsed, last
                    )
                    restartAsrSessionAsync("no-response-watchdog")
                }
            } catch (e: Exception) {
                logger.error("ASR watchdog error", e)
            }
        }, 10L, 10L, TimeUnit.SECONDS)
    }

    private fun stopAsrWatchdog() {
        asrWatchdog?.shutdownNow()
        asrWatchdog = null
    }

    /**
     * Toggle pause/resume listening.
     */
    fun togglePause() {
        isListeningPaused = !isListeningPaused
        if (isListeningPaused) {
            VoiceHudOverlay.showStatus("hud.status.paused")
            logger.info("Voice recognition paused.")
        } else {
            VoiceHudOverlay.showStatus("hud.status.listening")
            logger.info("Voice recognition resumed.")
        }
    }

    fun isPaused(): Boolean = isListeningPaused

    fun isVoiceDetectionEnabled(): Boolean = voiceDetectionEnabled

    fun setVoiceDetectionEnabled(enabled: Boolean) {
        // Repeating the current state does nothing, so recognition is never started twice.
        if (voiceDetectionEnabled == enabled) return
        voiceDetectionEnabled = enabled

        if (enabled) {
            startVoiceRecognition()
            VoiceHudOverlay.showStatus("hud.status.listening")
            logger.info("Voice detection enabled")
        } else {
            stopVoiceRecognition()
            // Cleared so that re-enabling always starts unpaused.
            isListeningPaused = false
            VoiceHudOverlay.showStatus("hud.status.disabled")
            logger.info("Voice detection disabled")
        }
    }

    fun reloadConfig() {
        // Restarts whenever detection is enabled, whether or not alwaysListening is on.
        val wasEnabled = voiceDetectionEnabled
        stopVoiceRecognition()
        config = ModConfig.load()
        if (wasEnabled) {
            startVoiceRecognition()
        }
        logger.info("Config reloaded")
    }

    fun getCurrentVolume(): Float = audioCaptureManager?.currentVolume ?: 0f

    /**
     * Lightweight hot-apply: toggles noise reduction at runtime without touching ASR sessions.
     * Returns true if the noise reduction state actually changed.
     */
    fun applyNoiseReductionFromConfig(): Boolean {
        val acm = audioCaptureManager ?: return false
        val wantEnabled = config.enableNoiseReduction
        // Strength is clamped to 1..3 before comparing, so a stored 5 compares and applies as 3.
        val wantStrength = config.noiseReductionStrength.coerceIn(1, 3)
        if (wantEnabled != acm.isNoiseReductionEnabled || wantStrength != acm.noiseReductionStrength) {
            acm.setNoiseReduction(wantEnabled, wantStrength)
            return true
        }
        return false
    }

    /**
     * Switches the microphone by name and saves it; restarts a running audio capture when voice detection is enabled.
     * A blank name selects the system default.
     * @return false if a non-blank name matches no microphone.
     */
    fun setMicrophone(name: String): Boolean {
        val trimmed = name.trim()
        // Ensure the name is a valid microphone if non-blank
        if (trimmed.isNotBlank() && AudioCaptureManager.getMicrophoneByName(trimmed) == null) {
            return false
        }
        config.microphoneName = trimmed
        ModConfig.save(config)
        if (voiceDetectionEnabled && audioCaptureManager?.isRunning == true) {
            // Only audio capture restarts here; the ASR session stays open.
            audioCaptureManager?.stop()
            audioCaptureManager?.start(
                if (trimmed.isNotBlank()) AudioCaptureManager.getMicrophoneByName(trimmed) else null
            )
        }
        logger.info("Microphone changed to: {}", trimmed.ifBlank { "system default" })
        return true
    }

    /**
     * Log an HUD visibility toggle event.
     */
    fun logHudToggle(visible: Boolean) {
        logger.info("HUD visibility toggled: {}", if (visible) "shown" else "hidden")
    }

    fun logSettingsOpenError(e: Exception) {
        logger.error("Failed to open settings screen", e)
    }

    /**
     * Apply config changes: hot-applies noise reduction and restarts recognition if needed.
     * vendorChanged: true if the speech provider (VOLCENGINE / ALIYUN) changed in this save.
     */
    fun onConfigSaved(vendorChanged: Boolean = false) {
        val nrChanged = applyNoiseReductionFromConfig()
        if (nrChanged) {
            logger.info(
                "Noise reduction hot-applied: enabled={}, strength={}",
                config.enableNoiseReduction,
                config.noiseReductionStrength
            )
        }
        // Restart only when always-listening and voice detection are both on;
        // stop a running capture when always-listening was turned off.
        if (config.alwaysListening && voiceDetectionEnabled) {
            stopVoiceRecognition()
            startVoiceRecognition()
        } else if (!config.alwaysListening) {
            if (audioCaptureManager?.isRunning == true) {
                stopVoiceRecognition()
            }
        }
        if (vendorChanged) {
            sendConfigAppliedNotice()
        }
        logger.info("Config applied")
    }

    /** Tells the player which provider and credential type are now in use. */
    private fun sendConfigAppliedNotice() {
        // Without a player in a world, no notice is shown.
        val player = class_310.method_1551().field_1724 ?: return
        val provider = config.provider.uppercase()
        val providerName = if (provider == "ALIYUN") "Aliyun" else "ByteDance"
        val authMode = if (provider == "ALIYUN") {
            if (config.aliyunAppKey.isNotBlank()) "AppKey" else "未配置"
        } else {
            if (config.volcengineApiKey.isNotBlank()) "新API Key" else "未配置"
        }
        player.method_7353(
            class_2561.method_43473()
                .method_10852(class_2561.method_43470("[修改成功] ").method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470("厂商："))
                .method_10852(class_2561.method_43470(providerName).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470("｜").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(authMode).method_27692(class_124.field_1054)),
            false
        )
    }

    private fun onRecognitionResult(result: RecognitionResult) {
        // Only final results are processed; partial results are just logged.
        if (!result.isFinal) {
            logger.debug("Partial recognition: '{}'", result.text)
            return
        }

        // Low-confidence finals return before lastReceivedTime is updated, so to the watchdog they
        // count as no response.
        if (result.confidence < config.recognitionThreshold) {
            logger.debug(
                "Recognition confidence too low: {} < {}",
                result.confidence, config.recognitionThreshold
            )
            return
        }

        logger.info("Recognition result: text='{}', confidence={}", result.text, result.confidence)

        val text = result.text
        lastReceivedTime = System.currentTimeMillis()

        matchLock.withLock {
            // Updated even for repeated text, because committing copies this value into
            // lastRecognizedText.
            currentFullText = text
            // Same text as before: restart the session if it has stayed unchanged for too long
            if (text == lastReceivedText) {
                val now = System.currentTimeMillis()
                if (lastTextChangedTime > 0L && !restartInProgress && now - lastTextChangedTime > stableRestartMs &&
                    voiceDetectionEnabled
                ) {
                    logger.info(
                        "Recognition text stable for {}ms ('{}'), restarting ASR session to force utterance break",
                        stableRestartMs, text
                    )
                    // Set under matchLock before launching the thread, so a burst of identical
                    // results starts only one restart.
                    restartInProgress = true
                    restartAsrSessionAsync("text-stable-timeout")
                }
                return
            }
            lastReceivedText = text
            lastTextChangedTime = System.currentTimeMillis()
            // Only the part of the text not yet processed is added to the pending text
            val addition = if (lastRecognizedText.isEmpty()) {
                text
            } else if (text.startsWith(lastRecognizedText)) {
                text.substring(lastRecognizedText.length)
            } else {
                text.substring(commonPrefixLength(lastRecognizedText, text))
            }
            // Returns without rescheduling, so any debounce timer already running keeps its
            // original deadline.
            if (addition.isBlank()) return
            pendingText += addition
        }

        scheduleMatch()
    }

    private fun commonPrefixLength(first: String, second: String): Int {
        val max = minOf(first.length, second.length)
        var i = 0
        while (i < max && first[i] == second[i]) i++
        return i
    }

    /**
     * Schedule command matching after a delay (debounce).
     * Uses a single-threaded ScheduledExecutorService and cancels any previously pending task.
     */
    private fun scheduleMatch() {
        if (!voiceDetectionEnabled) return
        // Seconds are converted to milliseconds; a value of 2 gives 2000 ms.
        val delayMs = (config.matchDelaySeconds * 1000).toLong()
        // Cancel any pending task before scheduling a new one.
        pendingMatchTask?.cancel(false)
        // Lazily recreate scheduler after shutdown (stop/start lifecycle).
        var sched = matchScheduler
        // stopVoiceRecognition shuts down and clears the scheduler, and startVoiceRecognition does
        // not create one, so it is rebuilt here on first use.
        if (sched == null || sched.isShutdown) {
            sched = Executors.newSingleThreadScheduledExecutor { r: Runnable ->
                Thread(r, "voice-summon-match").apply { isDaemon = true }
            }
            matchScheduler = sched
        }
        pendingMatchTask = sched.schedule({
            matchPendingAndSummon()
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Restarts the ASR session on a background daemon thread and clears [restartInProgress] when done.
     */
    private fun restartAsrSessionAsync(reason: String) {
        // Runs on its own daemon thread because stopVoiceRecognition shuts down the watchdog
        // executor with shutdownNow, which would interrupt a watchdog tick running it inline. It
        // also stops the recognizer whose result callback may have triggered the restart.
        // stopVoiceRecognition already resets restartInProgress, and the finally block clears it
        // again even if the restart throws.
        Thread({
            try {
                logger.info("=== ASR session restart begin (triggered by {}) ===", reason)
                stopVoiceRecognition()
                logger.info("=== ASR session stopped, reopening new session ===")
                startVoiceRecognition()
                logger.info("=== ASR session restart end ===")
            } catch (e: Exception) {
                logger.error("=== ASR session restart failed ===", e)
            } finally {
                restartInProgress = false
            }
        }, "asr-session-restart").apply { isDaemon = true }.start()
    }

    /**
     * Matches the pending text against mob names, using the tail of the previously processed text
     * as context, and sends a summon packet for all matched mobs.
     */
    private fun matchPendingAndSummon() {
        val textToMatch: String
        val contextPrefix: String
        // Context length is the longest keyword length minus one
        val maxKeywordLen = mobMatcher?.maxKeywordLength ?: 0
        val takeLen = (maxKeywordLen - 1).coerceAtLeast(0)
        matchLock.withLock {
            // Nothing to do when another run already took the text.
            if (pendingText.isBlank()) return
            // The text is taken and cleared under the lock, so results arriving during matching
            // collect into a fresh pendingText.
            textToMatch = pendingText
            pendingText = ""
            contextPrefix = if (lastMatchedTextTail.length > takeLen) {
                lastMatchedTextTail.substring(lastMatchedTextTail.length - takeLen)
            } else {
                lastMatchedTextTail
            }
        }

        val matchResults = mobMatcher?.matchAllWithContext(contextPrefix, textToMatch) ?: emptyList()
        if (matchResults.isEmpty()) {
            // Keep the text pending if it ends with a possible keyword prefix; otherwise commit it as context.
            val isDeferral = mobMatcher?.isTrailingPrefixDeferral(textToMatch) ?: false
            matchLock.withLock {
                if (isDeferral) {
                    pendingText = textToMatch + pendingText
                } else {
                    // Commits the latest full text rather than textToMatch, so the next result is
                    // diffed against everything received so far.
                    lastRecognizedText = currentFullText
                    lastMatchedTextTail = if (textToMatch.length > takeLen) {
                        textToMatch.substring(textToMatch.length - takeLen)
                    } else {
                        textToMatch
                    }
                }
            }
            logger.debug(
                "No mob matched for text: '{}' (deferred={})",
                textToMatch, isDeferral
            )
            return
        }

        matchLock.withLock {
            lastRecognizedText = currentFullText
            lastMatchedTextTail = if (textToMatch.length > takeLen) {
                textToMatch.substring(textToMatch.length - takeLen)
            } else {
                textToMatch
            }
        }

        // distinct keeps first-seen order. associateBy keeps the last result for each name, and
        // the packet's matchType comes from the first name's entry.
        val uniqueNames = matchResults.map { it.matchedName }.distinct()
        val resultsByName = matchResults.associateBy { it.matchedName }
        val namesDisplay = uniqueNames.joinToString("、")
        logger.info("Mob matched: text='{}' -> {} (count={})", textToMatch, namesDisplay, uniqueNames.size)
        VoiceHudOverlay.showRecognitionText(namesDisplay)

        // The packet is sent on the client thread. The player is rechecked because the world may
        // have been left after matching began.
        class_310.method_1551().execute {
            if (class_310.method_1551().field_1724 != null) {
                val packet = VoiceSummonPacket(
                    mobNames = uniqueNames,
                    matchType = resultsByName.values.first().matchType.name,
                    confidence = resultsByName.values.maxOf { it.confidence }
                )
                ClientPlayNetworking.send(packet)
                logger.info("Summon packet sent: mobNames={}", namesDisplay)
            }
        }
    }
}
